/* Stand-in for the host platform's message acknowledger, through which a consumer reports a delivery's outcome. */
package kd.bos.mq;

public interface MessageAcker {

	/** The message was consumed. */
	void ack(String messageId);

	/** The message failed and is delivered once more, flagged as a resend. */
	void deny(String messageId);

	/** The message failed and is dropped. */
	void discard(String messageId);
}
