package kd.bos.mq;

/**
 * Stand-in for the host platform's queue consumer interface.
 */
public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
