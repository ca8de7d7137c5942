/* Stand-in for the host platform's DynamicProperty: a property of a DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final LocaleString displayName;
	private IDataEntityType parent;

	public DynamicProperty(String name, String displayName) {
		this.name = name;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** The value a new object holds. */
	public Object getDefaultValue() {
		return null;
	}

	/** The value as this property stores it (a field converts numbers, dates and texts). */
	public Object convert(Object value) {
		return value;
	}
}
