/* Stand-in for the host platform's IFieldHandle: marks the properties that are fields. */
package kd.bos.entity.property;

public interface IFieldHandle {
}
