// Stand-in for the host platform's class of the same name (used as a type only).
package kd.bos.bill.events;

/**
 * The event of an AI command sent to a bill web API.
 */
public class AICommandEvent {
}
