package kd.data.idi.data;

/**
 * State of the line after a timeline node: walked or planned.
 */
public enum NodeLineStatusEnum {
    COMPLETE, PLAN
}
