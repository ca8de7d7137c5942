/* Stand-in for the host platform's FilterField: a field that a filter designer offers as a column. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;

public class FilterField {
	private final MainEntityType entityType;
	private LocaleString caption;
	private String fieldName;
	private String fullFieldName;
	private String compareGroupID;
	private List<CompareType> compareTypes = new ArrayList<>();
	private int fieldType;
	private final String type;

	/**
	 * A column for property of entityType; the prefix arguments (null for a field of the entity itself) name
	 * the field this one is reached through: its name, its full name and its caption.
	 */
	public FilterField(MainEntityType entityType, IDataEntityProperty property, String prefixName,
			String prefixFullName, LocaleString prefixCaption) {
		this.entityType = entityType;
		String name = property.getName();
		String full = property.getParent() instanceof EntryType ? property.getParent().getName() + "." + name : name;
		this.fieldName = prefixName == null ? name : prefixName + "." + name;
		this.fullFieldName = prefixFullName == null ? full : prefixFullName + "." + full;
		this.caption = prefixCaption == null ? property.getDisplayName()
				: new LocaleString(prefixCaption + "." + property.getDisplayName());
		Object defaultValue = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
		if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
			type = "basedata";
			fieldType = -5;
			compareGroupID = "3";
		} else if (property instanceof DateTimeProp || property instanceof DateProp) {
			type = property instanceof DateTimeProp ? "datetime" : "date";
			fieldType = property instanceof DateTimeProp ? 93 : 91;
			compareGroupID = "2";
		} else if (property instanceof DecimalProp || defaultValue instanceof BigDecimal) {
			type = "decimal";
			fieldType = 3;
			compareGroupID = "1";
		} else if (defaultValue instanceof Integer || defaultValue instanceof Long) {
			type = "integer";
			fieldType = defaultValue instanceof Integer ? 4 : -5;
			compareGroupID = "1";
		} else if (defaultValue instanceof Boolean) {
			type = "checkbox";
			fieldType = 16;
			compareGroupID = "4";
		} else {
			type = property instanceof ComboProp ? "combo" : "text";
			fieldType = 12;
			compareGroupID = property instanceof ComboProp ? "4" : "0";
		}
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFullFieldName() {
		return fullFieldName;
	}

	public void setFullFieldName(String fullFieldName) {
		this.fullFieldName = fullFieldName;
	}

	public void setCompareGroupID(String compareGroupID) {
		this.compareGroupID = compareGroupID;
	}

	public void setCompareTypes(List<CompareType> compareTypes) {
		this.compareTypes = compareTypes;
	}

	/** A java.sql.Types code: 12 text, 4 integer, -5 long or id, 3 decimal, 91 date, 93 date-time, 16 boolean. */
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	/** The column as the filter designer takes it. */
	public Map<String, Object> createFilterColumn() {
		Map<String, Object> column = new HashMap<>();
		column.put("entryEntity", entityType.getName());
		column.put("fieldName", fieldName);
		column.put("fieldCaption", caption == null ? null : caption.toString());
		column.put("compareGroupID", compareGroupID);
		column.put("compareTypes", compareTypes);
		column.put("type", type);
		column.put("fieldType", fieldType);
		return column;
	}
}
