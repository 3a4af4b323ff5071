// Stand-in for the platform's EntryProp: an entry: rows of its own table, each pointing back at the parent.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

    public final DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, LocaleString displayName, String table, DynamicObjectType itemType) {
        super(name, displayName, table);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
