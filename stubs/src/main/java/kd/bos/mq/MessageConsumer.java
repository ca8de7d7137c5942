/* Stand-in for the host platform's queue consumer interface. */
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
