/* Stand-in for the host platform's BillStatusProp: the bill status field. */
package kd.bos.entity.property;

import java.util.Map;

public class BillStatusProp extends ComboProp {
	public BillStatusProp(String name, String displayName, Map<String, String> items) {
		super(name, displayName, items);
	}
}
