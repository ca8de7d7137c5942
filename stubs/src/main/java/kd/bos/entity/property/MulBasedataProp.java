/* Stand-in for the host platform's MulBasedataProp: rows that each reference a base-data row through "fbasedataid". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MulBasedataProp extends DynamicCollectionProperty {
	private final String baseEntityId;

	public MulBasedataProp(String name, String displayName, String baseEntityId, DynamicObjectType itemType) {
		super(name, displayName, itemType);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The type of the referenced entity. */
	public MainEntityType getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	/** The reference property of the rows. */
	public IDataEntityProperty getRefBaseProp() {
		return getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
	}
}
