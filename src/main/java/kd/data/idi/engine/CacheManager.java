package kd.data.idi.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in's key-value cache, in regions ("param", "news", "lc", "token"). One store for all
 * threads, so what the attachment callback puts the polling thread finds. Entries live for a
 * number of seconds.
 */
public class CacheManager {
	/** Lifetime of an entry put without one: one hour. */
	private static final int DEFAULT_TTL_SECONDS = 3600;

	private static final Map<String, Object[]> STORE = new ConcurrentHashMap<>();

	private static final Map<String, Object> LOCAL_MEMORY = Collections.synchronizedMap(new HashMap<>());

	public static String makeCacheKey(String type, String key) {
		return "idi_" + type + "_" + key;
	}

	/** The value, or null when absent or expired. */
	public static String get(String type, String key) {
		String cacheKey = makeCacheKey(type, key);
		Object[] entry = STORE.get(cacheKey);
		if (entry == null) {
			return null;
		}
		if ((long) entry[1] < System.currentTimeMillis()) {
			STORE.remove(cacheKey, entry);
			return null;
		}
		return (String) entry[0];
	}

	public static void put(String type, String key, String value) {
		put(type, key, value, DEFAULT_TTL_SECONDS);
	}

	public static void put(String type, String key, String value, int ttlSeconds) {
		if (value == null) {
			del(type, key);
		} else {
			STORE.put(makeCacheKey(type, key), new Object[]{value, System.currentTimeMillis() + ttlSeconds * 1000L});
		}
	}

	public static void del(String type, String key) {
		STORE.remove(makeCacheKey(type, key));
	}

	/** A cache of this process only, without expiry. */
	public static Map<String, Object> getLocalMemoryCache() {
		return LOCAL_MEMORY;
	}
}
