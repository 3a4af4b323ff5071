// Stand-in for the platform's DynamicProperty: a plain field with its name, caption and column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Returns each constructor argument unchanged from its matching getter; nothing is checked.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;
    private final String alias;

    public DynamicProperty(String name, LocaleString displayName, String alias) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }
}
