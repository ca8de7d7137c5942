/* Stand-in for the host platform's CompareType: one compare type a filter column offers. */
package kd.bos.entity.filter;

public class CompareType {
	private final String id;

	/** id: a CompareTypeEnum id or an operator text such as "!=" or "like". */
	public CompareType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
