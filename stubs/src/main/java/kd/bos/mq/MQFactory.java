/*
 * Stand-in for the host platform's queue factory: publishers hand their messages to the
 * in-process queue of host.MessageQueues, which delivers them to the consumer registered for the
 * queue on a thread of its own.
 */
package kd.bos.mq;

import host.MessageQueues;

public class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new MessagePublisher() {
			private boolean closed;

			@Override
			public void publish(Object body) {
				if (closed) {
					throw new IllegalStateException("publisher closed: " + queue);
				}
				MessageQueues.publish(region, queue, body);
			}

			@Override
			public void close() {
				closed = true;
			}
		};
	}
}
