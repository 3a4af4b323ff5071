// Stand-in for the platform's ICollectionProperty: a field that holds rows (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
