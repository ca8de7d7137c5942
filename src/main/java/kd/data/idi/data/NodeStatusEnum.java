package kd.data.idi.data;

/**
 * State of a timeline node: done, current, not reached.
 */
public enum NodeStatusEnum {
    PAST, NOW, FUTURE
}
