// Stand-in for the platform's DynamicObjectType: an entity's or an entry's fields, with the table that holds them.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final String parentColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** alias is the table; parentColumn, for an entry's rows, the column that holds the parent's id. */
    public DynamicObjectType(String name, String alias, String parentColumn) {
        this.name = name;
        this.alias = alias;
        this.parentColumn = parentColumn;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
