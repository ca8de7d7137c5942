/* The host's custom OpenAPI: POST /kapi/<app>/<path> reaches the plug-in controller method mapped to it. */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;

/**
 * The controllers are the classes that the plug-in's resource {@code openapi.properties} names
 * (name = class). A method annotated {@code @ApiPostMapping} is served at
 * "/" + {@code @ApiController.value} + {@code @ApiMapping.value} + {@code @ApiPostMapping.value}
 * (the urlformat that openapi_customapi records); its {@code @ApiRequestBody} parameter gets the
 * request's JSON body, and the method's result is the JSON reply. A failed call is answered
 * {"status": false, "message"} with status 404 (no such path), 400 (a body that is not JSON) or 500.
 */
public class OpenApis implements HttpHandler {

    private static final String REGISTRY = "openapi.properties";

    private static final String PREFIX = "/kapi";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        int status = 200;
        Object reply;
        try {
            reply = call(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // an unknown path 404, a body that is not JSON 400, a failed call (a controller's own error) 500
            status = e instanceof IllegalArgumentException ? 404 : e instanceof JSONException ? 400 : 500;
            reply = Map.of("status", false, "message", String.valueOf(e.getMessage()));
        }
        JsonHandler.send(exchange, status, JSON.toJSONString(reply));
    }

    /**
     * Calls the controller method served at the path (with or without the leading "/") with the
     * JSON body and returns its result.
     */
    public static Object call(String path, String body) {
        String wanted = path.startsWith("/") ? path : "/" + path;
        for (Object className : registry().values()) {
            Class<?> controller;
            try {
                controller = Class.forName((String) className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot load " + className, e);
            }
            ApiController app = controller.getAnnotation(ApiController.class);
            ApiMapping mapping = controller.getAnnotation(ApiMapping.class);
            String base = "/" + app.value() + (mapping == null ? "" : mapping.value());
            for (Method method : controller.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null && wanted.equals(base + post.value())) {
                    return invoke(controller, method, body);
                }
            }
        }
        throw new IllegalArgumentException("no OpenAPI at " + wanted);
    }

    private static Object invoke(Class<?> controller, Method method, String body) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isAnnotationPresent(ApiRequestBody.class) && body != null && !body.isBlank()) {
                args[i] = Map.class.isAssignableFrom(parameters[i].getType()) ? JSONObject.parseObject(body)
                        : JSON.parseObject(body, parameters[i].getParameterizedType());
            }
        }
        try {
            return method.invoke(controller.getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("OpenAPI method failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + method, e);
        }
    }

    private static Properties registry() {
        Properties registry = new Properties();
        try (InputStream in = OpenApis.class.getClassLoader().getResourceAsStream(REGISTRY)) {
            if (in != null) {
                registry.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return registry;
    }
}
