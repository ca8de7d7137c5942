/* Stand-in for the host platform's DateProp: a date field. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {
	public DateProp(String name, String displayName) {
		super(name, displayName, "date");
	}
}
