// Stand-in for the platform's DynamicLocaleProperty: a multi-language field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty(String name, LocaleString displayName, String alias) {
        super(name, displayName, alias);
    }
}
