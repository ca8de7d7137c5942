/* Stand-in for the host platform's DecimalProp: a decimal field, optionally tied to a currency field. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
	private final String controlPropName;

	public DecimalProp(String name, String displayName, String controlPropName) {
		super(name, displayName, "decimal");
		this.controlPropName = controlPropName;
	}

	/** The field (a currency) that controls how the value is shown, or null. */
	public String getControlPropName() {
		return controlPropName;
	}
}
