/* Stand-in for the host platform's kd.bos.entity.filter.LogicOperate. */
package kd.bos.entity.filter;

/**
 * How two filters are joined.
 */
public enum LogicOperate {
    AND, OR
}
