package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Multilingual fields in rule scripts: such a field holds an OrmLocaleValue, which compares with another
 * one or with a text only as its text in the current language. The handler points the script's paths to
 * such fields of a bill at that text ({@code <path>.localeValue}).
 */
public class ScriptLocaleFieldHandler {

	/**
	 * Rewrites the variables of bill's own form (one of billTypes) whose value in bill is multilingual, so
	 * that they read the current-language text. A script without such variables comes back unchanged.
	 */
	public String processLocaleField(String script, String[] billTypes, DynamicObject bill) {
		if (script == null || bill == null || billTypes == null) {
			return script;
		}
		String formId = bill.getDataEntityType().getName();
		boolean ownForm = false;
		for (String billType : billTypes) {
			ownForm |= formId.equals(billType);
		}
		if (!ownForm) {
			return script;
		}
		String result = script;
		String prefix = formId + ScriptFormIdHandler.BILL_OBJ + ".";
		for (String var : ScriptFormIdHandler.extractVariables(script, new String[]{formId})) {
			if (var.startsWith(prefix) && isLocaleField(bill, var.substring(prefix.length()))) {
				// only the whole variable: not one that goes on with a further segment or row
				Pattern pattern = Pattern.compile("(?<![\\w$.])" + Pattern.quote(var) + "(?![\\w$.\\[])");
				result = pattern.matcher(result).replaceAll(Matcher.quoteReplacement(var + ".localeValue"));
			}
		}
		return result;
	}

	/** Whether the path (entries without a row index go through every row) reaches an OrmLocaleValue. */
	private static boolean isLocaleField(DynamicObject bill, String path) {
		List<Object> current = new ArrayList<>();
		current.add(bill);
		for (String segment : path.split("\\.")) {
			int bracket = segment.indexOf('[');
			String name = bracket < 0 ? segment : segment.substring(0, bracket);
			List<Object> next = new ArrayList<>();
			for (Object obj : current) {
				if (!(obj instanceof DynamicObject)
						|| !((DynamicObject) obj).getDataEntityType().getProperties().containsKey(name)) {
					continue;
				}
				Object value = ((DynamicObject) obj).get(name);
				if (value instanceof Collection) {
					List<?> rows = new ArrayList<>((Collection<?>) value);
					if (bracket >= 0) {
						int row = Integer.parseInt(segment.substring(bracket + 1, segment.indexOf(']')));
						if (row < rows.size()) {
							next.add(rows.get(row));
						}
					} else {
						next.addAll(rows);
					}
				} else if (value != null) {
					next.add(value);
				}
			}
			current = next;
		}
		for (Object value : current) {
			if (value instanceof OrmLocaleValue) {
				return true;
			}
		}
		return false;
	}
}
