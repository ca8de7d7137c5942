package kd.data.idi.engine;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Entry rows in rule scripts: a script names an entry field as {@code <formId>_billObj.<entry>.<field>};
 * to run it on one row the path becomes {@code <formId>_billObj.<entry>[i].<field>}.
 */
public class ScriptUtils {

	/**
	 * The entries of type that the script's variables of type's own form go through, e.g. {@code entry} for
	 * {@code X_billObj.entry.qty} when type is X. Variables of other forms are not looked at.
	 */
	public static Set<String> getEntries(MainEntityType type, String script, String[] formIds) {
		return type == null ? new LinkedHashSet<>()
				: getEntries(type.getName(), script, formIds, name -> type.getProperty(name) instanceof EntryProp);
	}

	/**
	 * The names that the script's variables of the form formName go through first and that isEntry takes for
	 * an entry, e.g. a recognised table {@code legs} for {@code X_billObj.legs.km} when formName is X.
	 */
	public static Set<String> getEntries(String formName, String script, String[] formIds, Predicate<String> isEntry) {
		Set<String> entries = new LinkedHashSet<>();
		if (formIds == null) {
			return entries;
		}
		for (String formId : formIds) {
			if (formId == null || !formId.equalsIgnoreCase(formName)) {
				continue;
			}
			String prefix = formId + ScriptFormIdHandler.BILL_OBJ + ".";
			for (String var : ScriptFormIdHandler.extractVariables(script, new String[]{formId})) {
				if (!var.startsWith(prefix)) {
					continue;
				}
				String first = var.substring(prefix.length()).split("[.\\[]", 2)[0];
				if (isEntry.test(first)) {
					entries.add(first);
				}
			}
		}
		return entries;
	}

	/**
	 * Points the script's paths {@code <formId>_billObj.<entry>.} of the named entries at row index:
	 * {@code <formId>_billObj.<entry>[index].}. Paths that have a row already stay as they are.
	 */
	public static String setEntryIndex(String script, String formId, Set<String> entryNames, int index) {
		if (script == null || entryNames == null) {
			return script;
		}
		String result = script;
		for (String entry : entryNames) {
			String path = formId + ScriptFormIdHandler.BILL_OBJ + "." + entry;
			Pattern pattern = Pattern.compile("(?<![\\w$.])" + Pattern.quote(path) + "\\.");
			result = pattern.matcher(result).replaceAll(Matcher.quoteReplacement(path + "[" + index + "]."));
		}
		return result;
	}

	/**
	 * {@link #setEntryIndex} for every entry of type, the form being type's name (a start condition read on
	 * one row).
	 */
	public static String supportEntryProperty(DynamicObjectType type, String script, int entryIndex) {
		Set<String> entries = new LinkedHashSet<>();
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				entries.add(property.getName());
			}
		}
		return setEntryIndex(script, type.getName(), entries, entryIndex);
	}
}
