/* Stand-in for the host platform's SerializationUtils (JSON through fastjson). */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static String toJsonString(Object o) {
		return JSON.toJSONString(o);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		return JSON.parseArray(json, type);
	}
}
