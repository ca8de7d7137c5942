package kd.bos.mq;

/**
 * Stand-in for the host platform's message acknowledger: a consumer reports the outcome of a
 * delivery through it.
 */
public interface MessageAcker {

    /** The message was consumed. */
    void ack(String messageId);

    /** The message failed and is delivered once more, flagged as a resend. */
    void deny(String messageId);

    /** The message failed and is dropped. */
    void discard(String messageId);
}
