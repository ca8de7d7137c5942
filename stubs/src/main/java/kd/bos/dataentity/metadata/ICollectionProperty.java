/* Stand-in for the host platform's ICollectionProperty: a property holding rows. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
