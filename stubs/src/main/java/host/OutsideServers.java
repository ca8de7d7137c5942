package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * The replacements of the outside servers: one JDK HttpServer on a free loopback port, started on
 * first use, with one handler per outside server.
 */
public final class OutsideServers {
	private static HttpServer server;

	private OutsideServers() {
	}

	/** Starts the server once; its base URL, "http://127.0.0.1:port". */
	public static synchronized String baseUrl() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// one line per replacement: server.createContext("/path", new XxxHandler());
			server.createContext("/news", new NewsHandler());
			server.createContext("/businfo", new BusinessInfoHandler());
			server.createContext("/ai/intelligent_finance/sensitiveword", new SensitiveWordHandler());
			server.createContext("/ai/repeatexpense", new RepeatExpenseHandler());
			server.createContext("/kapi/", new OpenApis());
			server.createContext("/api-jindie/ifs/audit/notify", new LcAuditHandler());
			server.createContext("/invoicecloud", new InvoiceCloudHandler());
			server.createContext("/open/oauth/token", new CourierHandler());
			server.createContext("/v7/open/api/routeQuery", new CourierHandler());
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "outside-servers");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so its dispatcher is one too and does not keep the JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stops the server if it was started, so that the runner's JVM can end. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
