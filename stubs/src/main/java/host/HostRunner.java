package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.property.BasedataProp;
import kd.data.idi.data.statistics.SchemeQuantityStatistics;
import kd.data.idi.engine.ExecutorHelper;

/**
 * Does the host's part: {@code HostRunner <data file or folder> [command args...]} loads the data,
 * runs the command (or, with none, each line of standard input in one store) and prints the
 * result as JSON.
 */
public final class HostRunner {
	/** The commands by name; each takes its arguments. */
	public static final Map<String, Function<String[], Object>> COMMANDS = new LinkedHashMap<>();

	static {
		COMMANDS.put("check", CheckCommand::check);
		COMMANDS.put("query", args -> Store.all(args[0]).stream().map(HostRunner::toJson).collect(Collectors.toList()));
		COMMANDS.put("openapi", AttachmentCommands::openapi);
		COMMANDS.put("template-fields", AttachmentCommands::templateFields);
		// the filter columns the condition designer offers for the multi-select base-data fields of an entity
		COMMANDS.put("filter-columns", args -> ExecutorHelper.buildMulBaseDataFilter(args[0], new EntityTypeUtil()));
		// the usage of the enabled schemes, with the source bills created from <from> (inclusive) to <to> (exclusive)
		COMMANDS.put("scheme-stats", args -> SchemeQuantityStatistics.getDecisionInfo(Values.toDate(args[0]), Values.toDate(args[1])));
		COMMANDS.put("mq", args -> MessageQueues.deliverFile(args[0], args[1]));
		// a request to the custom service of an entity's web API, its JSON body read from the file
		COMMANDS.put("webapi", args -> WebApis.customServiceFile(args[0], args[1]));
	}

	private HostRunner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("HostRunner <data file or folder> [" + String.join("|", COMMANDS.keySet()) + " args...]");
			System.exit(2);
		}
		DemoData.load(args[0]);
		if (args.length > 1) {
			System.out.println(run(Arrays.copyOfRange(args, 1, args.length)));
			OutsideServers.stop();
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				System.out.println(run(line.trim().split("\\s+")));
			}
		}
		OutsideServers.stop();
	}

	/** Runs one command; its result, or its error, as JSON. */
	public static String run(String[] command) {
		Object result;
		Function<String[], Object> f = COMMANDS.get(command[0]);
		try {
			result = f == null ? Map.of("error", "unknown command " + command[0])
					: f.apply(Arrays.copyOfRange(command, 1, command.length));
		} catch (RuntimeException e) {
			result = Map.of("error", String.valueOf(e));
		}
		return JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** An object as JSON: references as their id, entry rows as arrays. */
	public static JSONObject toJson(DynamicObject object) {
		JSONObject json = new JSONObject(true);
		for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
			String name = p.getName();
			if (p instanceof DynamicCollectionProperty) {
				List<JSONObject> rows = object.getDynamicObjectCollection(name).stream().map(HostRunner::toJson)
						.collect(Collectors.toList());
				json.put(name, new JSONArray(List.copyOf(rows)));
			} else if (p instanceof BasedataProp) {
				json.put(name, object.get(name + "_id"));
			} else if (!(name.endsWith("_id") && object.getDataEntityType()
					.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp)) {
				Object v = object.get(name);
				json.put(name, v == null || v instanceof java.util.Date || v instanceof Number || v instanceof Boolean ? v : v.toString());
			}
		}
		return json;
	}
}
