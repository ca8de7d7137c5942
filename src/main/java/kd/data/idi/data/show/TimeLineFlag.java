package kd.data.idi.data.show;

/**
 * Marks the first and the last entry of a timeline.
 */
public enum TimeLineFlag {
    First,
    Lastest
}
