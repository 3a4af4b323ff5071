// Stand-in for the platform's IComplexProperty: a field that holds another object.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
