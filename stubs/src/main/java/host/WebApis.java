package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

/**
 * The host's part of a bill web API: finds the plug-in that the plug-in's resource
 * {@code webapi.properties} registers for an entity and hands it a request body.
 */
public final class WebApis {

	private static final String REGISTRY = "webapi.properties";

	private WebApis() {
	}

	/**
	 * Calls the custom service of the web-API plug-in registered for the entity with the request's
	 * JSON body as a map, as the host does for a POST to that entity's custom web API.
	 */
	public static ApiResult customService(String entity, Map<String, Object> body) {
		IBillWebApiPlugin plugin = plugin(entity);
		plugin.setFormId(entity);
		return plugin.doCustomService(body);
	}

	/**
	 * The same, with the request body read from a JSON file.
	 */
	public static ApiResult customServiceFile(String entity, String file) {
		try {
			String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			return customService(entity, JSON.parseObject(text));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static IBillWebApiPlugin plugin(String entity) {
		Properties registry = new Properties();
		try (InputStream in = WebApis.class.getClassLoader().getResourceAsStream(REGISTRY)) {
			if (in != null) {
				registry.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + REGISTRY, e);
		}
		String className = registry.getProperty(entity);
		if (className == null) {
			throw new IllegalArgumentException("no web API registered for " + entity);
		}
		try {
			return (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
