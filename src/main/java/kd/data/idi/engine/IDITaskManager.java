package kd.data.idi.engine;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * The thread pools of the plug-in: decisions of a parallel run, AI recognition of attachments, courier
 * queries. The threads are daemons, so they keep no process alive.
 */
public class IDITaskManager {

	private static final ExecutorService DECISION_POOL = Executors.newFixedThreadPool(8, threads("idi-decision"));

	private static final ExecutorService AI_POOL = Executors.newFixedThreadPool(4, threads("idi-ai"));

	private static final ExecutorService COURIER_POOL = Executors.newFixedThreadPool(4, threads("idi-courier"));

	/**
	 * Runs a decision task on the decision pool under the caller's request context rc.
	 */
	public static void executeDecision(Runnable task, RequestContext rc) {
		DECISION_POOL.execute(() -> {
			RequestContext.copyAndSet(rc);
			task.run();
		});
	}

	/**
	 * Runs an attachment-recognition task (it sets its own request context).
	 */
	public static <T> Future<T> submitAI(Callable<T> task) {
		return AI_POOL.submit(task);
	}

	/**
	 * Runs a courier query under the request context rc.
	 */
	public static <T> Future<T> submitCourier(Callable<T> task, RequestContext rc) {
		return COURIER_POOL.submit(() -> {
			RequestContext.copyAndSet(rc);
			return task.call();
		});
	}

	private static ThreadFactory threads(String name) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
