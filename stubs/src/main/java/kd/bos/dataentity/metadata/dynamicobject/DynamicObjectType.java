/* Stand-in for the host platform's DynamicObjectType: a named type with properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private IDataEntityType parent;

	public DynamicObjectType(String name, String displayName) {
		this.name = name;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
	}

	@Override
	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name (any case), or null. */
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public void addProperty(DynamicProperty property) {
		property.setParent(this);
		properties.add(property);
	}
}
