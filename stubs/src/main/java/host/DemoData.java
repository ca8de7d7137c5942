package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads a data file, or every JSON file of a folder, into the stand-in host (format: README,
 * "Data files"): entity definitions, rows, system properties and the sections that stand-ins
 * and outside-server replacements answer from. Sets the request context.
 */
public final class DemoData {
	private static final Map<String, Object> SECTIONS = new ConcurrentHashMap<>();

	private DemoData() {
	}

	/** Resets the store and loads the file or folder. */
	public static void load(String fileOrFolder) {
		Store.reset();
		EntityMetadataCache.reset();
		SECTIONS.clear();
		File given = new File(fileOrFolder);
		File[] files = given.isDirectory() ? given.listFiles((dir, name) -> name.endsWith(".json")) : new File[]{given};
		if (files == null || files.length == 0 || !files[0].exists()) {
			throw new KDBizException("no data file at " + fileOrFolder);
		}
		Arrays.sort(files);
		List<JSONObject> data = new ArrayList<>();
		for (File file : files) {
			try {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				data.add(JSON.parseObject(text.contains("${host}") ? text.replace("${host}", OutsideServers.baseUrl()) : text,
						Feature.OrderedField));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		for (JSONObject one : data) {
			JSONArray entities = one.getJSONArray("entities");
			for (int i = 0; entities != null && i < entities.size(); i++) {
				EntityMetadataCache.register(entities.getJSONObject(i));
			}
		}
		for (JSONObject one : data) {
			for (Map.Entry<String, Object> section : one.entrySet()) {
				load(section.getKey(), section.getValue());
			}
		}
		RequestContext.setRoot(new RequestContext("1", 100L, "demo_account", "demo_tenant",
				UUID.randomUUID().toString().replace("-", "")));
	}

	private static void load(String name, Object section) {
		if ("rows".equals(name)) {
			for (Map.Entry<String, Object> rows : ((JSONObject) section).entrySet()) {
				for (Object row : (JSONArray) rows.getValue()) {
					DynamicObject object = BusinessDataServiceHelper.newDynamicObject(rows.getKey());
					fill(object, (JSONObject) row);
					Store.save(object);
				}
			}
		} else if ("system".equals(name)) {
			((JSONObject) section).forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
		} else if (!"entities".equals(name)) {
			Object had = SECTIONS.get(name);
			if (had instanceof JSONArray && section instanceof JSONArray) {
				((JSONArray) had).addAll((JSONArray) section);
			} else if (had instanceof JSONObject && section instanceof JSONObject) {
				((JSONObject) had).putAll((JSONObject) section);
			} else {
				SECTIONS.put(name, section);
			}
		}
	}

	/** Sets the values of a data-file row: entry rows nest as arrays, a multi-select base-data field lists ids. */
	private static void fill(DynamicObject object, JSONObject row) {
		for (Map.Entry<String, Object> value : row.entrySet()) {
			DynamicProperty p = object.getDataEntityType().getProperty(value.getKey());
			if (p == null) {
				throw new KDBizException(object.getDataEntityType().getName() + " has no field " + value.getKey());
			}
			if (value.getValue() instanceof JSONArray) {
				DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
				for (Object item : (JSONArray) value.getValue()) {
					if (p instanceof MulBasedataProp) {
						rows.addNew().set("fbasedataid", item);
					} else {
						fill(rows.addNew(), (JSONObject) item);
					}
				}
			} else {
				object.set(value.getKey(), value.getValue());
			}
		}
	}

	/** A data file's other top-level section (arrays and objects merged across the files), or null. */
	public static Object section(String name) {
		return SECTIONS.get(name);
	}
}
