/* Stand-in for the host platform's BasedataProp: a reference to a row of a base-data entity; its id is the "<name>_id" property. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;

public class BasedataProp extends DynamicProperty implements IFieldHandle {
	private final String baseEntityId;
	private final FieldProp refIdProp;

	/** idType "text": the referenced rows are known by a text (an entity number, say), which names no stored row. */
	public BasedataProp(String name, String displayName, String baseEntityId, String idType) {
		super(name, displayName);
		this.baseEntityId = baseEntityId;
		this.refIdProp = new FieldProp(name + "_id", displayName, idType == null ? "long" : idType);
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public IDataEntityProperty getRefIdProp() {
		return refIdProp;
	}

	/** The type of the referenced entity. */
	public MainEntityType getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	/** The referenced entity with the fields a reference shows: "entity[number,name]". */
	public RefEntityType getDynamicComplexPropertyType() {
		MainEntityType type = getComplexType();
		StringBuilder shown = new StringBuilder();
		for (String field : new String[]{"number", "name"}) {
			if (type.getProperty(field) != null) {
				shown.append(shown.length() == 0 ? "" : ",").append(field);
			}
		}
		return new RefEntityType(baseEntityId, baseEntityId + "[" + shown + "]");
	}
}
