package kd.data.idi.util;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON of the plug-in, on fastjson. Shared objects are written out in full (no "$ref") and map keys
 * as strings (e.g. invoice ids), since the text goes to the front end.
 */
public class IDIJSONUtils {

    /** Null gives null. */
    public static String toJsonString(Object o) {
        return o == null ? null : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Null, "" and "null" give null. */
    public static <T> T cast(String json, Class<T> type) {
        return isNull(json) ? null : JSON.parseObject(json, type);
    }

    /** Null, "" and "null" give null. */
    public static <T> List<T> jsonCastToList(String json, Class<T> type) {
        return isNull(json) ? null : JSON.parseArray(json, type);
    }

    private static boolean isNull(String json) {
        return json == null || json.trim().isEmpty() || "null".equals(json.trim());
    }
}
