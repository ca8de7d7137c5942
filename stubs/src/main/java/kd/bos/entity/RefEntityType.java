/* Stand-in for the host platform's RefEntityType: how a reference shows the referenced entity. */
package kd.bos.entity;

public class RefEntityType extends EntityType {
	private final String extendName;

	public RefEntityType(String name, String extendName) {
		super(name, name);
		this.extendName = extendName;
	}

	/** The entity and the fields shown, e.g. "bd_tag[number,name]". */
	public String getExtendName() {
		return extendName;
	}
}
