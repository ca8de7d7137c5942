/* Stand-in for the host platform's EntityTypeUtil: the filter fields of an entity and their compare types. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
	/**
	 * A new list of the given compare types (CompareType, CompareTypeEnum or an id), then = and != when
	 * equalCompare, then the field comparisons when fieldCompare.
	 */
	public static List<CompareType> setCompareTypes(List<?> compareTypes, boolean fieldCompare, boolean equalCompare) {
		List<CompareType> result = new ArrayList<>();
		for (Object one : compareTypes) {
			result.add(one instanceof CompareType ? (CompareType) one
					: new CompareType(one instanceof CompareTypeEnum ? ((CompareTypeEnum) one).getId() : String.valueOf(one)));
		}
		if (equalCompare) {
			result.add(new CompareType(CompareTypeEnum.EQUAL.getId()));
			result.add(new CompareType("!="));
		}
		if (fieldCompare) {
			result.add(new CompareType(CompareTypeEnum.FIELDEQUAL.getId()));
			result.add(new CompareType(CompareTypeEnum.FIELDNOTEQUAL.getId()));
		}
		return result;
	}

	/**
	 * The filter fields of the entity's head (with the entries' fields when withEntries), each with its
	 * compare types.
	 */
	public List<FilterField> getFilterFields(MainEntityType entityType, boolean withEntries) {
		List<FilterField> fields = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (property instanceof EntryProp) {
				if (withEntries) {
					for (IDataEntityProperty rowField : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
						if (!(rowField instanceof DynamicCollectionProperty)) {
							fields.add(field(entityType, rowField));
						}
					}
				}
			} else if (!(property instanceof DynamicCollectionProperty)) {
				fields.add(field(entityType, property));
			}
		}
		return fields;
	}

	private static FilterField field(MainEntityType entityType, IDataEntityProperty property) {
		FilterField field = new FilterField(entityType, property, null, null, null);
		List<String> operators = property instanceof BasedataProp ? Arrays.asList(CompareTypeEnum.IN.getId())
				: Arrays.asList(">", ">=", "<", "<=", "like", CompareTypeEnum.IN.getId());
		field.setCompareTypes(setCompareTypes(operators, true, true));
		return field;
	}
}
