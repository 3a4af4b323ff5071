// Stand-in for the platform's BasedataProp: a field that holds the id of another entity's row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty implements IComplexProperty {

    private final String baseEntityId;
    private final DynamicObjectType complexType;

    /** complexType holds the plain fields of the entity baseEntityId. */
    public BasedataProp(String name, LocaleString displayName, String alias, String baseEntityId, DynamicObjectType complexType) {
        super(name, displayName, alias);
        this.baseEntityId = baseEntityId;
        this.complexType = complexType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
