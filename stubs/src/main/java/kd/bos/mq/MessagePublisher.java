/* Stand-in for the host platform's queue publisher. */
package kd.bos.mq;

public interface MessagePublisher {

	void publish(Object body);

	void close();
}
