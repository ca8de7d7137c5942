/* Stand-in for the host platform's ComboProp: a field with named items. */
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {
	private final Map<String, String> items;

	public ComboProp(String name, String displayName, Map<String, String> items) {
		super(name, displayName, "text");
		this.items = items;
	}

	/** The display text of the item with that value; the value itself when there is no such item. */
	public String getItemByName(String value) {
		return items.getOrDefault(value, value);
	}
}
