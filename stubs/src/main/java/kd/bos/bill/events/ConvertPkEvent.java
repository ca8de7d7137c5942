// Stand-in for the host platform's class of the same name (used as a type only).
package kd.bos.bill.events;

/**
 * The event of a web-API call that turns given keys into primary keys.
 */
public class ConvertPkEvent {
}
