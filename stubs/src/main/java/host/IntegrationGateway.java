/* The host's integration gateway, behind the stand-in DispatchServiceHelper.invokeExternalService. */
package host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs an imported API script: the script (isc_apic_script, by number) must have been imported;
 * the call is the HTTP request that params.paramMap describes: url (a "=>host:port" suffix names
 * a proxy), method, charset, data, headers, cookies, timeout in milliseconds. Returns the reply
 * body.
 */
public final class IntegrationGateway {

	private IntegrationGateway() {
	}

	public static String call(String apiNumber, Map<String, Object> params) {
		if (!QueryServiceHelper.exists("isc_apic_script", new QFilter[]{new QFilter("number", "=", apiNumber)})) {
			throw new KDBizException("API script not imported: " + apiNumber);
		}
		Map<?, ?> paramMap = (Map<?, ?>) params.get("paramMap");
		String[] target = String.valueOf(paramMap.get("url")).split("=>");
		Duration timeout = Duration.ofMillis(paramMap.get("timeout") == null ? 5000 : ((Number) paramMap.get("timeout")).longValue());
		Charset charset = Charset.forName(paramMap.get("charset") == null ? "utf-8" : String.valueOf(paramMap.get("charset")));
		HttpClient.Builder client = HttpClient.newBuilder().connectTimeout(timeout);
		if (target.length > 1) {
			String[] proxy = target[1].split(":");
			client.proxy(ProxySelector.of(new InetSocketAddress(proxy[0], Integer.parseInt(proxy[1]))));
		}
		String data = paramMap.get("data") == null ? "" : String.valueOf(paramMap.get("data"));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target[0])).timeout(timeout)
				.method(String.valueOf(paramMap.get("method")), HttpRequest.BodyPublishers.ofString(data, charset));
		Map<?, ?> headers = (Map<?, ?>) paramMap.get("headers");
		if (headers != null) {
			headers.forEach((name, value) -> request.header(String.valueOf(name), String.valueOf(value)));
		}
		Map<?, ?> cookies = (Map<?, ?>) paramMap.get("cookies");
		if (cookies != null && !cookies.isEmpty()) {
			request.header("Cookie", cookies.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
		}
		try {
			return client.build().send(request.build(), HttpResponse.BodyHandlers.ofString(charset)).body();
		} catch (IOException e) {
			throw new KDBizException("API call failed: " + apiNumber + ", " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new KDBizException("API call interrupted: " + apiNumber);
		}
	}
}
