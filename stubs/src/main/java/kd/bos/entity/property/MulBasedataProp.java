// Stand-in for the platform's MulBasedataProp: a multi-basedata field: rows of its own table, each holding the id of another entity's row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {

    public final DynamicObjectType _collectionItemPropertyType;

    public MulBasedataProp(String name, LocaleString displayName, String table, DynamicObjectType itemType) {
        super(name, displayName, table);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
