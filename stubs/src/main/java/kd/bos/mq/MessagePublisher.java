package kd.bos.mq;

/**
 * Stand-in for the host platform's queue publisher.
 */
public interface MessagePublisher {

    void publish(Object body);

    void close();
}
