// Stand-in for the platform's IDataEntityProperty: a field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The column (or, for an entry, the table) that holds the field. */
    String getAlias();
}
