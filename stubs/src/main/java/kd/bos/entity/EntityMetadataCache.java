/*
 * Stand-in for the host platform's EntityMetadataCache: entity definitions read from JSON, from
 * "entity/<name>.json" on the class path or from a data file (see README, "Entity definitions").
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/** The entity's type; throws when no definition names it. */
	public static MainEntityType getDataEntityType(String name) {
		MainEntityType type = TYPES.get(name.toLowerCase());
		if (type == null) {
			try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity/" + name + ".json")) {
				if (in == null) {
					throw new KDBizException("no definition of entity " + name);
				}
				type = register(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				throw new KDBizException(e.toString());
			}
		}
		return type;
	}

	/** The type that a load with these properties fills: the stand-in loads whole objects, so the full type. */
	public static MainEntityType getSubDataEntityType(String name, Set<String> properties) {
		return getDataEntityType(name);
	}

	/** Host side: forgets every definition (class-path ones are read again when asked for). */
	public static void reset() {
		TYPES.clear();
	}

	/** Host side: builds the type of one definition and keeps it. */
	public static MainEntityType register(JSONObject def) {
		String name = def.getString("name");
		String displayName = def.getString("displayName");
		String kind = def.getString("kind");
		MainEntityType type = "bill".equals(kind)
				? new BillEntityType(name, displayName, def.getString("billNo") == null ? "billno" : def.getString("billNo"))
				: "basedata".equals(kind) ? new BasedataEntityType(name, displayName) : new MainEntityType(name, displayName);
		fill(type, type, def);
		if (type instanceof BasedataEntityType) {
			if (type.getProperty("number") == null) {
				type.addProperty(new FieldProp("number", "number", "text"));
			}
			if (type.getProperty("name") == null) {
				type.addProperty(new FieldProp("name", "name", "multilang"));
			}
		}
		TYPES.put(name.toLowerCase(), type);
		return type;
	}

	private static void fill(MainEntityType main, DynamicObjectType type, JSONObject def) {
		type.addProperty(new FieldProp("id", "id", "long"));
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; fields != null && i < fields.size(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String name = f.getString("name");
			String shown = f.getString("displayName");
			String fieldType = f.getString("type");
			switch (fieldType == null ? "text" : fieldType) {
				case "basedata":
					BasedataProp ref = new BasedataProp(name, shown, f.getString("entity"), f.getString("idType"));
					type.addProperty(ref);
					type.addProperty((DynamicProperty) ref.getRefIdProp());
					break;
				case "mulbasedata":
					DynamicObjectType item = new DynamicObjectType(name, shown);
					item.setParent(type);
					JSONObject itemDef = new JSONObject();
					itemDef.put("fields", JSON.parseArray("[{\"name\":\"fbasedataid\",\"type\":\"basedata\",\"entity\":\""
							+ f.getString("entity") + "\"}]"));
					fill(main, item, itemDef);
					type.addProperty(new MulBasedataProp(name, shown, f.getString("entity"), item));
					break;
				case "decimal":
					type.addProperty(new DecimalProp(name, shown, f.getString("control")));
					break;
				case "amount":
					type.addProperty(new AmountProp(name, shown, f.getString("control")));
					break;
				case "date":
					type.addProperty(new DateProp(name, shown));
					break;
				case "datetime":
					type.addProperty(new DateTimeProp(name, shown));
					break;
				case "combo":
					type.addProperty(new ComboProp(name, shown, items(f)));
					break;
				case "billstatus":
					type.addProperty(new BillStatusProp(name, shown, items(f)));
					break;
				default:
					type.addProperty(new FieldProp(name, shown, fieldType == null ? "text" : fieldType));
			}
		}
		JSONArray entries = def.getJSONArray("entries");
		for (int i = 0; entries != null && i < entries.size(); i++) {
			JSONObject e = entries.getJSONObject(i);
			EntryType entry = type instanceof EntryType ? new SubEntryType(e.getString("name"), e.getString("displayName"))
					: new EntryType(e.getString("name"), e.getString("displayName"));
			entry.setParent(type);
			main.getAllEntities().put(entry.getName(), entry);
			fill(main, entry, e);
			type.addProperty(new EntryProp(entry.getName(), e.getString("displayName"), entry));
		}
	}

	private static Map<String, String> items(JSONObject field) {
		Map<String, String> items = new LinkedHashMap<>();
		JSONObject given = field.getJSONObject("items");
		if (given != null) {
			given.forEach((k, v) -> items.put(k, String.valueOf(v)));
		}
		return items;
	}
}
