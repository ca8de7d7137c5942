// Stand-in for the host platform's enum of the same name: how two filters are joined.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND, OR
}
