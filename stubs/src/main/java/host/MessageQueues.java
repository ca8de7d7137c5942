/* The in-process message queue behind the kd.bos.mq stand-in. */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * The in-process message queue behind the kd.bos.mq stand-in. Consumers are registered by the
 * resources "mq/consumers.json" on the class path ([{"region","queue","consumer"}]); a published
 * message is delivered to its queue's consumer on the queue thread. A denied message is delivered
 * once more with resend=true. The outcome of each message (ack, deny, discard, none, error) is kept
 * for the runner and the tests. The consumer runs under the publisher's request context.
 */
public final class MessageQueues {

	private static final String RESOURCE = "mq/consumers.json";
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "mq-delivery");
		thread.setDaemon(true);
		return thread;
	});
	private static final Map<String, String> OUTCOMES = new ConcurrentHashMap<>();
	private static final Object LOCK = new Object();
	private static Map<String, JSONObject> registrations;
	private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();
	private static int pending;

	private MessageQueues() {
	}

	/**
	 * Queues the message for the consumer registered for (region, queue) and returns its id.
	 */
	public static String publish(String region, String queue, Object body) {
		JSONObject registration = registrations().get(queue);
		if (registration == null || !registration.getString("region").equals(region)) {
			throw new IllegalArgumentException("no consumer registered for queue " + region + "/" + queue);
		}
		MessageConsumer consumer = consumer(registration.getString("consumer"));
		String messageId = UUID.randomUUID().toString();
		OUTCOMES.put(messageId, "queued");
		deliver(consumer, body, messageId, false, RequestContext.get());
		return messageId;
	}

	/**
	 * The runner's "mq &lt;queue&gt; &lt;file.json&gt;": publishes the file's JSON object as the message
	 * body to the queue, waits for its delivery and gives the consumer's outcome.
	 */
	public static Map<String, Object> deliverFile(String queue, String file) {
		JSONObject body;
		try {
			body = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		JSONObject registration = registrations().get(queue);
		String messageId = publish(registration == null ? null : registration.getString("region"), queue, body);
		try {
			awaitIdle(30000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("queue", queue);
		result.put("messageId", messageId);
		result.put("outcome", outcome(messageId));
		return result;
	}

	/** What the consumer reported for the message. */
	public static String outcome(String messageId) {
		return OUTCOMES.get(messageId);
	}

	/**
	 * Waits until every published message has been delivered (and redelivered); false on timeout.
	 */
	public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (LOCK) {
			while (pending > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				LOCK.wait(left);
			}
		}
		return true;
	}

	private static void deliver(MessageConsumer consumer, Object body, String messageId, boolean resend, RequestContext context) {
		synchronized (LOCK) {
			pending++;
		}
		WORKER.execute(() -> {
			try {
				if (context != null) {
					RequestContext.copyAndSet(context);
				}
				OUTCOMES.put(messageId, "none");
				consumer.onMessage(body, messageId, resend, new MessageAcker() {
					@Override
					public void ack(String id) {
						OUTCOMES.put(id, "ack");
					}

					@Override
					public void deny(String id) {
						OUTCOMES.put(id, "deny");
						if (!resend) {
							deliver(consumer, body, id, true, context);
						}
					}

					@Override
					public void discard(String id) {
						OUTCOMES.put(id, "discard");
					}
				});
			} catch (Throwable e) {
				OUTCOMES.put(messageId, "error: " + e);
			} finally {
				synchronized (LOCK) {
					pending--;
					LOCK.notifyAll();
				}
			}
		});
	}

	private static synchronized MessageConsumer consumer(String className) {
		return CONSUMERS.computeIfAbsent(className, name -> {
			try {
				return (MessageConsumer) Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create consumer " + name, e);
			}
		});
	}

	private static synchronized Map<String, JSONObject> registrations() {
		if (registrations == null) {
			Map<String, JSONObject> found = new HashMap<>();
			try {
				Enumeration<URL> resources = MessageQueues.class.getClassLoader().getResources(RESOURCE);
				while (resources.hasMoreElements()) {
					try (InputStream in = resources.nextElement().openStream()) {
						JSONArray list = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						for (int i = 0; i < list.size(); i++) {
							found.put(list.getJSONObject(i).getString("queue"), list.getJSONObject(i));
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + RESOURCE, e);
			}
			registrations = found;
		}
		return registrations;
	}
}
