// Stand-in for the platform's MainEntityType: an entity's fields in file order, with its main table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias, null);
    }
}
