/*
 * Reads values from loaded bill objects by dotted property paths and turns them into display text,
 * rewrites filter rows for date ranges and field matching, loads bills with only the fields a rule
 * needs, and builds filter columns for multi-select basedata fields. Path reading starts at
 * getValueByName or getValueAndNameByName; both end in tryToString when text is asked for, which
 * picks number, currency, date or combo formatting from the last property on the path. Currency
 * and number formatting read the user format held by the current SchemaContext and fall back to
 * fixed patterns when there is none. The two currency methods change the shared
 * CurrencyFormatObject only for one format call and restore it in a finally block. trimEntry feeds
 * loadObject and loadObjects, and both multi-select filter builders rely on
 * getMulBaseDataCompareType and getBillHeadColumns.
 */
package kd.data.idi.engine;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaContext;

/**
 * 功能辅助类
 */
public class ExecutorHelper {
    private static Log logger = LogFactory.getLog(ExecutorHelper.class);
    /**
     * Matches compare types such as IDI_BETWEEN_3M: group 1 is the count text (digits, 'H' or
     * '|'), group 2 is the unit, one of M, W or Y.
     */
    private static Pattern dateTimePattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");

    /**
     * Result of a path read: value is a single value or a List with one item per entry row, name
     * joins the display names of the walked properties with '.', isUser marks that a bos_user
     * basedata was crossed, and refValue holds that user's id, or a List of per-row ids after an
     * entry collection.
     */
    public static class ValueAndName {
        private Object value = null;
        private String name = null;
        private boolean isUser = false;
        private Object refValue = null;

        public Object getValue() {
            return this.value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isUser() {
            return this.isUser;
        }

        public void setUser(boolean user) {
            this.isUser = user;
        }

        public Object getRefValue() {
            return this.refValue;
        }

        public void setRefValue(Object refValue) {
            this.refValue = refValue;
        }
    }

    static DynamicObject getSelfBill(final SchemaContext context) {
        return context.getSelfBill();
    }

    /**
     * Loads each id with its own loadObject call, so trimEntry and the sub-type lookup run again
     * for every id; the result order follows the iteration order of billIds.
     */
    static List<DynamicObject> getBillBatch(String entityNumber, Set<Long> billIds, Set<String> selectors) {
        List<DynamicObject> billObjList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            billObjList.add(loadObject(id, entityNumber, selectors));
        }
        return billObjList;
    }

    /**
     * Asks the BOTP tracker for the source bills of a single bill and returns its map of String
     * keys to id sets unchanged.
     */
    public static Map<String, HashSet<Long>> getLinkUpBills(Long billId, String typeNumber) {
        return BFTrackerServiceHelper.findSourceBills(typeNumber, new Long[] {billId});
    }

    /**
     * Same tracker lookup as getLinkUpBills, but for target bills of a single bill.
     */
    public static Map<String, HashSet<Long>> loadLinkDownBillIds(Long billId, String billType) {
        return BFTrackerServiceHelper.findTargetBills(billType, new Long[] {billId});
    }

    /**
     * A null bill or empty path gives an empty ValueAndName with null value, null name and isUser
     * false. Example: "entry.material.name", where entry is an entry and material a basedata;
     * "entry" moves to the row type and a collection, and "material" then runs the collection
     * branch, collecting each row's material.name into a List while name becomes the three display
     * names joined by '.'.
     */
    public static ValueAndName getValueAndNameByName(DynamicObject billObj, String propName, boolean toString) {
        if (billObj == null || StringUtils.isEmpty(propName)) {
            return new ValueAndName();
        }
        // The walk checks segments against the full cached metadata for the bill's entity, not
        // against the type the object was loaded with, so a path field left out of the load passes
        // the check but reads from an object that lacks it.
        DynamicObjectType billType =
            EntityMetadataCache.getDataEntityType(billObj.getDataEntityType().getName());
        String[] prop = propName.split("\\.");
        Object currentObj = billObj;
        IDataEntityProperty entityProperty = null;
        String name = "";
        boolean isUser = false;
        Object refValueObj = null;
        int i = 0;
        // The walk follows single objects only; once a segment yields a DynamicObjectCollection,
        // the next segment goes to the else branch, which ends the loop after at most one
        // collection level.
        while (i < prop.length) {
            String s = prop[i];
            if ((currentObj instanceof DynamicObject)
                && billType.getProperties().containsKey(s)) {
                entityProperty = (IDataEntityProperty) billType.getProperties().get(s);
                name = name + ((StringUtils.isEmpty(name)) ? "" : ".") + entityProperty.getDisplayName();
                currentObj = ((DynamicObject) currentObj).get(s);
                // A basedata step switches the type used to check the next segment to the
                // referenced entity type.
                if (entityProperty instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) entityProperty;
                    billType = (DynamicObjectType) basedataProp.getComplexType();
                    // On a user basedata, the user's id is kept as refValue even when the path
                    // goes on to a field such as the name.
                    if ("bos_user".equals(basedataProp.getBaseEntityId())) {
                        isUser = true;
                        if (currentObj != null) {
                            refValueObj = ((DynamicObject) currentObj).get("id");
                        }
                    }
                } else if ((entityProperty instanceof EntryProp)
                    || (entityProperty instanceof MulBasedataProp)) {
                    // Entry and multi-select basedata properties yield collections, so the next
                    // segment is checked against the row type.
                    billType = ((DynamicCollectionProperty) entityProperty)
                        .getDynamicCollectionItemPropertyType();
                }
                i++;
            } else {
                // A segment that is not found, or a current value that is neither object nor
                // collection, sets the value to null; either way the loop stops after this branch.
                if ((currentObj instanceof DynamicObjectCollection) && billType.getProperties().containsKey(s)) {
                    DynamicObjectCollection entries = (DynamicObjectCollection) currentObj;
                    entityProperty = billType.getProperty(s);
                    name = name + ((StringUtils.isEmpty(name)) ? "" : ".");
                    LocaleString displayName = entityProperty.getDisplayName();
                    if (displayName != null) {
                        name = name + displayName;
                    } else if ((!name.isEmpty()) && (name.endsWith("."))) {
                        name = name.substring(0, name.length() - 1);
                    }
                    List<Object> values = new ArrayList<>();
                    List<Object> refValues = new ArrayList<>();
                    String subPropertyName = null;
                    IDataEntityProperty userRefProp = null;
                    if (i < prop.length - 1) {
                        // Any segments between this one and the last are skipped: inside a
                        // collection only this segment and the final one are read. For
                        // "entry.material.name" this gives s = "material" and subPropertyName =
                        // "name".
                        subPropertyName = prop[prop.length - 1];
                        if (entityProperty instanceof BasedataProp) {
                            BasedataProp basedataProp = (BasedataProp) entityProperty;
                            billType = (DynamicObjectType) basedataProp.getComplexType();
                            entityProperty = billType.getProperty(subPropertyName);
                            name = name + (StringUtils.isEmpty(name) ? "" : ".") + entityProperty.getDisplayName();
                            String entityNumber = basedataProp.getBaseEntityId();
                            if ("bos_user".equals(entityNumber)) {
                                isUser = true;
                                // The user id property of the basedata is saved so each row's
                                // referenced user id can be read into refValues below.
                                userRefProp = basedataProp.getRefIdProp();
                            }
                        }
                    }
                    // When s is the last segment, each row's value is added, nulls included, so
                    // values has one item per row; otherwise a row whose basedata is null or
                    // cannot be read adds nothing, and values can be shorter than the collection.
                    for (DynamicObject obj : entries) {
                        if (i == prop.length - 1) {
                            values.add(obj.get(s));
                        } else {
                            DynamicObject bdObj = null;
                            try {
                                bdObj = obj.getDynamicObject(s);
                            } catch (ORMDesignException e) {
                                logger.warn(e.getMessage()); // 字段不是引用类型时会抛出异常
                            }
                            if (bdObj != null) {
                                String entityTypeName = bdObj.getDataEntityType().getName();
                                // Rows referencing one of these material sub-info entities are
                                // read through their masterid object, so subPropertyName is taken
                                // from that object rather than from the sub-info row.
                                if (("bd_materialinventoryinfo".equals(entityTypeName))
                                    || ("bd_materialmftinfo".equals(entityTypeName))
                                    || ("bd_materialpurchaseinfo".equals(entityTypeName))
                                    || ("bd_materialsalinfo".equals(entityTypeName))) {
                                    bdObj = bdObj.getDynamicObject("masterid");
                                }
                                values.add(bdObj.get(subPropertyName));
                                if (isUser) {
                                    refValues.add(bdObj.get(userRefProp));
                                }
                            }
                        }
                    }
                    // refValues is set as refValue even when no user was crossed, in which case it
                    // stays an empty List.
                    currentObj = values;
                    refValueObj = refValues;
                } else {
                    currentObj = null;
                }
                break;
            }
        }
        // Formatting uses the last property the walk resolved, which applies its type to each item
        // when the value is a List.
        if ((entityProperty != null) && (toString)) {
            currentObj = tryToString(billObj, billObj, currentObj, entityProperty);
        }
        ValueAndName valueAndName = new ValueAndName();
        valueAndName.setValue(currentObj);
        valueAndName.setName(name);
        valueAndName.setUser(isUser);
        valueAndName.setRefValue(refValueObj);
        return valueAndName;
    }

    /**
     * Walks all segments but the last through single objects only; any collection or unknown
     * segment gives null. When the reached object has the last segment as a property, the object's
     * own primary key is returned, not that property's value. Example: "org.name" returns the org
     * object's pk, and a single-segment path "name" returns the bill's pk.
     */
    public static Object getParentObjectIdByName(DynamicObject billObj, String propName) {
        if (billObj == null || StringUtils.isEmpty(propName)) {
            return null;
        }
        String[] prop = propName.split("\\.");
        Object currentObj = billObj;
        IDataEntityProperty entityProperty = null;
        int len = prop.length - 1;
        for (int i = 0; i < len; i++) {
            String s = prop[i];
            if (!((currentObj instanceof DynamicObject)
                && ((DynamicObject) currentObj).getDataEntityType().getProperties().containsKey(s))) {
                currentObj = null;
                break;
            }
            currentObj = ((DynamicObject) currentObj).get(s);
        }
        if (currentObj != null) {
            String s = prop[prop.length - 1];
            if ((currentObj instanceof DynamicObject)
                && ((DynamicObject) currentObj).getDataEntityType().getProperties().containsKey(s)) {
                currentObj = ((DynamicObject) currentObj).getPkValue();
            } else {
                currentObj = null;
            }
        }
        return currentObj;
    }

    /**
     * Unlike getValueAndNameByName, this read follows any number of collection levels; each level
     * wraps its results in a List, so "entry.subentry.qty" yields a List of Lists.
     */
    public static Object getValueByName(DynamicObject billObj, String propName, boolean toString) {
        if (billObj == null || StringUtils.isEmpty(propName)) {
            return null;
        }
        String[] prop = propName.split("\\.");
        return innerGetValueByField(billObj, billObj, prop, 0, toString);
    }

    /**
     * mainBillObj stays the top bill through every recursion step because currency formatting
     * looks up the control currency from the top bill, while billObj is the object at the current
     * level.
     */
    private static Object innerGetValueByField(DynamicObject mainBillObj, DynamicObject billObj, String[] props,
        int propIndex, boolean toString) {
        Object result = null;
        IDataEntityProperty property = null;
        // An unknown segment leaves result and property null: before the last segment this returns
        // null, and at the last segment it returns null without formatting.
        if (billObj.getDataEntityType().getProperties().containsKey(props[propIndex])) {
            property = (IDataEntityProperty) billObj.getDataEntityType().getProperties().get(props[propIndex]);
            result = billObj.get(props[propIndex]);
        }
        if (propIndex < props.length - 1) {
            // Each row is read recursively with the next index, and a row where the rest of the
            // path fails adds null, so the list keeps one item per row.
            if (result instanceof DynamicObjectCollection) {
                List<Object> listResult = new ArrayList<>();
                DynamicObjectCollection collection = (DynamicObjectCollection) result;
                for (DynamicObject colItem : collection) {
                    Object colResult = innerGetValueByField(mainBillObj, colItem, props, propIndex + 1, toString);
                    listResult.add(colResult);
                }
                return listResult;
            }
            // A single object, such as a basedata, is read further at the next index; any other
            // value before the last segment means the path cannot go on and gives null.
            if (result instanceof DynamicObject) {
                return innerGetValueByField(mainBillObj, (DynamicObject) result, props, propIndex + 1, toString);
            }
            return null;
        }
        if ((toString) && (property != null)) {
            result = tryToString(mainBillObj, billObj, result, property);
        }
        return result;
    }

    /**
     * Null is returned as is and a List is mapped item by item with the same property; other
     * values are formatted by the property type, and values of any other property type come back
     * unchanged.
     */
    private static Object tryToString(DynamicObject mainBillObj, DynamicObject billObj, Object result,
        IDataEntityProperty property) {
        if (result == null) {
            return result;
        }
        if ((result instanceof List)) {
            List objs = (List) result;
            List<Object> newResult = new ArrayList<>(objs.size());
            for (Object obj : objs) {
                newResult.add(tryToString(mainBillObj, billObj, obj, property));
            }
            return newResult;
        }
        // An amount with a control property name is formatted with the currency found on the bill;
        // a decimal without one, or an amount whose currency lookup finds nothing, uses plain
        // number formatting.
        if ((property instanceof DecimalProp)) {
            DecimalProp decimalProp = (DecimalProp) property;
            String controlPropName = decimalProp.getControlPropName();
            if ((StringUtils.isEmpty(controlPropName))
                || (!(property instanceof AmountProp))) {
                result = numberToString(result);
            } else {
                DynamicObject controlProp = getControlProp(mainBillObj, decimalProp);
                if (controlProp != null) {
                    result = currencyToString(result, controlProp);
                } else {
                    result = numberToString(result);
                }
            }
        } else if (((property instanceof DateProp) || (property instanceof DateTimeProp)) &&
            (result instanceof Date)) {
            // Date and date-time properties both use the date-only format, and only when the value
            // really is a Date.
            DateFormat dateFormat = KDDateFormatUtils.getDateFormat();
            result = dateFormat.format((Date) result);
        } else if (property instanceof BillStatusProp) {
            // Bill status and combo values are looked up by their string form; the returned item
            // replaces the stored value.
            BillStatusProp billStatusProp = (BillStatusProp) property;
            result = billStatusProp.getItemByName(result.toString());
        } else if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            result = comboProp.getItemByName(result.toString());
        }
        return result;
    }

    /**
     * Without a user currency format the fallback pattern is "###,###,###" with the ¥ symbol and 2
     * fraction digits.
     */
    public static String currencyToString(Object result) {
        Format format = getFormat(FormatTypes.Currency);
        if (format == null) {
            format = FormatFactory.get(FormatTypes.Currency).getCurrencyFormat("###,###,###", "¥", 2);
        }
        return format.format(result);
    }

    /**
     * Without a user format the fallback is the number format built from "###,###,###" and the
     * arguments 2 and 3.
     */
    public static String numberToString(Object result) {
        Format format = getFormat(FormatTypes.Number);
        if (format == null) {
            format = FormatFactory.get(FormatTypes.Number).getNumberFormat("###,###,###", 2, 3);
        }
        return format.format(result);
    }


    /**
     * Returns null when there is no current SchemaContext or it holds no user format object, which
     * makes the callers fall back to fixed patterns.
     */
    private static Format getFormat(FormatTypes type) {
        SchemaContext schemaContext = SchemaContext.get();
        FormatObject formatObject = null;
        if (schemaContext != null) {
            formatObject = schemaContext.getUserFormatObject();
        }
        Format format = null;
        if (formatObject != null) {
            format = FormatFactory.get(type).getFormat(formatObject);
        }
        return format;
    }

    /**
     * Builds the candidate paths from the most specific to the least: for a field in a sub-entry,
     * parent-type name plus sub-entry name plus control name, then parent-type name plus control
     * name, then the bare control name; an entry field gets the last two, a header field only the
     * bare name. Each path is read on the given bill, a read that throws OrmException is logged
     * and the next path is tried, and the first non-null value wins.
     */
    private static DynamicObject getControlProp(DynamicObject billObj, DecimalProp prop) {
        if (prop.getControlPropName() != null) {
            IDataEntityType dt = prop.getParent();
            DynamicObject controlProp = null;
            List<String> propList = new ArrayList<>();
            if ((dt instanceof SubEntryType)) {
                propList.add(dt.getParent().getName() + "." + dt.getName() + "." + prop.getControlPropName());
                propList.add(dt.getParent().getName() + "." + prop.getControlPropName());
            } else if ((dt instanceof EntryType)) {
                propList.add(dt.getParent().getName() + "." + prop.getControlPropName());
            }
            propList.add(prop.getControlPropName());
            for (String propName : propList) {
                try {
                    controlProp = (DynamicObject) billObj.get(propName);
                } catch (OrmException e) {
                    logger.warn(e.getMessage());
                }
                if (controlProp != null) {
                    break;
                }
            }
            return controlProp;
        }
        return null;
    }

    /**
     * If reading sign, number or amtprecision throws KDException, sign and number both become a
     * single space even if one was read; the digit count stays 2 when the precision read is the
     * one that fails.
     */
    private static Object currencyToString(Object value, DynamicObject currency) {
        String precisionField = "amtprecision";
        String currencySymbols;
        String currencyNumber;
        int minimumFractionDigits = 2;
        try {
            currencySymbols = currency.getString("sign");
            currencyNumber = currency.getString("number");
            minimumFractionDigits = currency.getInt(precisionField);
        } catch (KDException ignore) {
            currencyNumber = " ";
            currencySymbols = " ";
        }
        IFormat format = FormatFactory.get(FormatTypes.Currency);
        SchemaContext schemaContext = SchemaContext.get();
        FormatObject fo = null;
        if (schemaContext != null) {
            fo = schemaContext.getUserFormatObject();
        }
        // With no user currency format, the default pattern is used with this currency's sign and
        // precision.
        if ((fo == null) || (fo.getCurrencyFormat() == null)) {
            return format.getCurrencyFormat("###,###,###", currencySymbols, minimumFractionDigits).format(value);
        }
        CurrencyFormatObject cfo = fo.getCurrencyFormat();
        String oldCurrencySymbols = cfo.getCurrencySymbols();
        String oldCurrencyNumber = cfo.getCurrencyNumber();
        int oldMinimumFractionDigits = cfo.getMinimumFractionDigits();
        // The shared currency format object is changed only for this call; the finally block
        // restores symbol, number and digit count so later formatting with the same user format is
        // unaffected, even if formatting throws.
        try {
            cfo.setCurrencySymbols(currencySymbols);
            cfo.setCurrencyNumber(currencyNumber);
            cfo.setMinimumFractionDigits(minimumFractionDigits);
            String result = format.getFormat(fo).format(value);
            // Only BigDecimal values get the zero-position adjustment, because formatZeroPos takes
            // the value as a BigDecimal.
            if ((value instanceof BigDecimal)) {
                result = format.formatZeroPos(result, (BigDecimal) value, cfo);
            }
            return result;
        } finally {
            cfo.setCurrencySymbols(oldCurrencySymbols);
            cfo.setCurrencyNumber(oldCurrencyNumber);
            cfo.setMinimumFractionDigits(oldMinimumFractionDigits);
        }
    }

    /**
     * Rewrites a filter row in place and returns true when it was a date condition. IDI_BETWEEN_3M
     * becomes BETWEEN with two date-time values, now minus 3 months and now; IDI_BETWEEN_2W goes
     * back 2 weeks; TODAY and YESTERDAY become EQUAL with a single date value. Any other compare
     * type leaves the row untouched and returns false.
     */
    static boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
        KDDateFormatUtils.getDateFormat();
        boolean isDatetimeCondition = false;
        Matcher matcher = dateTimePattern.matcher(filterRow.getCompareType());
        if (matcher.matches()) {
            // The current time is taken once so the begin date and the end bound derive from the
            // same instant.
            Date theDate = new Date();
            filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
            String countText = matcher.group(1);
            String unit = matcher.group(2);
            int count = 1;
            if (!StringUtils.isEmpty(countText)) {
                // "H" is only allowed with the year unit, where it becomes a span of 6 months; "H"
                // with M or W throws a business exception with a localized message.
                if ("H".equals(countText)) {
                    count = 6;
                    if (!"Y".equals(unit)) {
                        String text =
                            ResManager.loadKDString("不支持的日期期间", "ExecutorHelper_0", "data-idi-core", new Object[0]);
                        throw new KDBizException(text);
                    }
                    unit = "M";
                } else {
                    // A digit run that does not parse leaves count at 1. Examples are one too large
                    // for an int, or one holding the '|' that the character class also admits.
                    try {
                        count = Integer.parseInt(countText);
                    } catch (Throwable e) {
                        // not number
                    }
                }
            }
            Date beginDate;
            // The begin date is now minus count units, so the range always ends at the current
            // time.
            if ("M".equals(unit)) {
                beginDate = KDDateUtils.addMonths(theDate, -1 * count);
            } else if ("W".equals(unit)) {
                beginDate = KDDateUtils.addWeeks(theDate, -1 * count);
            } else if ("Y".equals(unit)) {
                beginDate = KDDateUtils.addYears(theDate, -1 * count);
            } else {
                beginDate = KDDateUtils.addDays(theDate, -1);
            }
            List<FilterValue> fvList = new ArrayList<>();
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(dateTimeFormat.format(beginDate));
            fvList.add(filterValue);
            FilterValue filterValue1 = new FilterValue();
            filterValue1.setValue(dateTimeFormat.format(theDate));
            fvList.add(filterValue1);
            filterRow.setValue(fvList);
            isDatetimeCondition = true;
        } else if ((CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType()))
            || (CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType()))) {
            // Today's date, or one day before it for YESTERDAY, is formatted with the date-time
            // format as the single EQUAL value.
            Date date;
            if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())) {
                date = KDDateUtils.today();
            } else {
                date = KDDateUtils.addDays(KDDateUtils.today(), -1);
            }
            filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(dateTimeFormat.format(date));
            filterRow.setValue(Collections.singletonList(filterValue));
            isDatetimeCondition = true;
        }
        return isDatetimeCondition;
    }

    /**
     * Precondition: the row's first value holds a String property path on the source bill. The
     * path is read without formatting; a List of values becomes IN over its distinct values, with
     * order lost through the HashSet, and any other non-null value becomes EQUAL. Locale values
     * are compared by their string form. A null value or an empty List leaves the row unchanged
     * and returns false.
     */
    static boolean parseFieldEqualCondition(SimpleFilterRow filterRow, DynamicObject srcBillObj) {
        boolean srcFieldValueIsNotEmpty = false;
        String srcPropName = (String) filterRow.getValue().get(0).getValue();
        ValueAndName valueAndName = getValueAndNameByName(srcBillObj, srcPropName, false);
        if (valueAndName.getValue() != null) {
            Object val = valueAndName.getValue();
            if ((val instanceof List)) {
                List objList = (List) val;
                if (objList.size() > 0) {
                    Set<Object> valueSet = new HashSet<>(objList);
                    List<FilterValue> fvList = new ArrayList<>(valueSet.size());
                    for (Object valObj : valueSet) {
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(
                            (valObj instanceof OrmLocaleValue) ? ((OrmLocaleValue) valObj).toString() : valObj);
                        fvList.add(filterValue);
                    }
                    filterRow.setCompareType(CompareTypeEnum.IN.getId());
                    filterRow.setValue(fvList);
                    srcFieldValueIsNotEmpty = true;
                }
            } else {
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue((val instanceof OrmLocaleValue) ? ((OrmLocaleValue) val).toString() : val);
                filterRow.setValue(Collections.singletonList(filterValue));
                srcFieldValueIsNotEmpty = true;
            }
        }
        return srcFieldValueIsNotEmpty;
    }

    /**
     * 移除分录属性 分录格式：entry3.idi_material->entry3.idi_material.id 单据体格式：eidi_entryentity.idi_material
     */
    public static String setToString(String entityTypeName, Set<String> varSet) {
        // Adds "id" to the caller's set when it is empty, so the set passed in is changed; the set
        // is then never empty and the trailing comma always exists to be cut. Example:
        // "entry3.idi_material.id" with entry3 a collection property becomes "idi_material.id",
        // while a two-segment path such as "eidi_entryentity.idi_material" is kept as written.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(entityTypeName);
        StringBuilder stringBuilder = new StringBuilder();
        if (varSet.isEmpty()) {
            varSet.add("id");
        }
        for (String var : varSet) {
            String[] props = var.split("\\.");
            if (props.length > 2) {
                // An unknown first segment gives no property, fails the instanceof check, and the
                // path is kept whole.
                DynamicProperty prop = billType.getProperty(props[0]);
                // 集合属性去掉首级属性名
                if ((prop instanceof DynamicCollectionProperty))
                    var = var.substring(props[0].length() + 1);
            }
            stringBuilder.append(var).append(',');
        }
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * 移除分录属性 分录格式：entry3.idi_material->entry3.idi_material.id 单据体格式：eidi_entryentity.idi_material
     */
    public static Set<String> trimEntry(String entityTypeName, Set<String> varSet) {
        // Like setToString this adds "id" to an empty caller set, but it returns a new set instead
        // of a joined string.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(entityTypeName);
        if (varSet.isEmpty())
            varSet.add("id");
        Set<String> afterVarSet = Sets.newHashSetWithExpectedSize(varSet.size());
        for (String var : varSet) {
            String[] props = var.split("\\.");
            if (props.length > 2) {
                // Multi-select basedata paths keep their first segment, so "mulprop.number.x"
                // stays whole while an entry path with three or more segments loses its entry
                // name.
                DynamicProperty prop = billType.getProperty(props[0]);
                // 多选基础资料以外的集合属性去掉首级属性名
                if (!(prop instanceof MulBasedataProp) && (prop instanceof DynamicCollectionProperty))
                    var = var.substring(props[0].length() + 1);
            }
            afterVarSet.add(var);
        }
        return afterVarSet;
    }

    /**
     * 加载对象 支持实体属性链
     */
    public static DynamicObject loadObject(Object pk, String entityName, Set<String> varSet) {
        // Builds a sub-type with only the trimmed fields and loads one object by primary key;
        // fields outside varSet are not loaded, so later reads of them through this object find
        // nothing.
        DynamicObjectType type =
            EntityMetadataCache.getSubDataEntityType(entityName, trimEntry(entityName, varSet));
        return BusinessDataReader.loadSingle(pk, type, 0, 2000);
    }

    /**
     * 加载对象 支持实体属性链
     */
    public static DynamicObject[] loadObjects(Object[] pks, String entityName, Set<String> varSet) {
        // One load call per key into an array in the same order as pks; the sub-type is built once
        // for all keys.
        DynamicObjectType type =
            EntityMetadataCache.getSubDataEntityType(entityName, trimEntry(entityName, varSet));
        DynamicObject[] objects = new DynamicObject[pks.length];
        int i = 0;
        for (Object pk : pks) {
            objects[i++] = BusinessDataReader.loadSingle(pk, type, 0, 2000);
        }
        return objects;
    }

    /**
     * 按指定币种符号、编码和精度格式化金额
     */
    static String currencyToString(SchemaContext context, BigDecimal val, String num, String sign, int prec) {
        // Requires that the context's user format object and its currency format are both present,
        // since both are used without a null check. A null currency number becomes a single space,
        // and the shared currency settings are restored in the finally block as in the private
        // overload.
        IFormat format = FormatFactory.get(FormatTypes.Currency);
        FormatObject fo = context.getUserFormatObject();
        CurrencyFormatObject cfo = fo.getCurrencyFormat();
        String oldCurrencySymbols = cfo.getCurrencySymbols();
        String oldCurrencyNumber = cfo.getCurrencyNumber();
        int oldMinimumFractionDigits = cfo.getMinimumFractionDigits();
        try {
            cfo.setCurrencySymbols(sign);
            cfo.setCurrencyNumber(num == null ? " " : num);
            cfo.setMinimumFractionDigits(prec);
            String result = format.getFormat(fo).format(val);
            result = format.formatZeroPos(result, val, cfo);
            return result;
        } finally {
            cfo.setCurrencySymbols(oldCurrencySymbols);
            cfo.setCurrencyNumber(oldCurrencyNumber);
            cfo.setMinimumFractionDigits(oldMinimumFractionDigits);
        }
    }

    /**
     * 获得属性链
     */
    static List<DynamicProperty> getPropList(DynamicObjectType billType, String propName) {
        // Segments that do not resolve are skipped and the type used for the next segment stays
        // unchanged, so the returned list can be shorter than the path; basedata and entry steps
        // switch the type as in getValueAndNameByName.
        DynamicObjectType parentType = billType;
        String[] prop = propName.split("\\.");
        List<DynamicProperty> propList = new ArrayList<>(prop.length);
        for (String propStr : prop) {
            DynamicProperty property = parentType.getProperty(propStr);
            if (property != null) {
                propList.add(property);
            }
            if ((property instanceof MulBasedataProp)) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                parentType = (DynamicObjectType) mulBasedataProp.getComplexType();
            } else if ((property instanceof BasedataProp)) {
                BasedataProp basedataProp = (BasedataProp) property;
                parentType = (DynamicObjectType) basedataProp.getComplexType();
            } else if ((property instanceof EntryProp)) {
                parentType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            }
        }
        return propList;
    }

    /**
     * 获得变量属性
     */
    static DynamicProperty getLastProp(DynamicObjectType billType, String propName) {
        // Returns null when no segment of the path resolved to a property.
        List<DynamicProperty> propList = getPropList(billType, propName);
        if (propList.isEmpty())
            return null;
        return propList.get(propList.size() - 1);
    }

    /**
     * 获得属性链的完整显示名称
     */
    static String getFullName(DynamicObjectType billType, String propName) {
        // Joins the locale display names of the resolved properties with '.'; the trailing
        // separator is cut, and an unresolved path gives an empty string.
        List<DynamicProperty> propList = getPropList(billType, propName);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicProperty property : propList) {
            stringBuilder.append(property.getDisplayName().getLocaleValue()).append('.');
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * 处理多选基础资料字段的查询，将其ID字段和一层属性字段生成过滤列
     */
    public static List<Map<String, Object>> buildMulBaseDataFilter(String entityNumber, EntityTypeUtil helper) {
        // Only multi-select basedata fields directly on the main entity's property list that do
        // not belong to an entry or sub-entry are handled. Each gets an id column named
        // "field.idProperty" when the referenced id property is a field, plus one column per
        // referenced header field listed in the basedata's extend name, named
        // "field.fbasedataid.name" with a caption joining both display names.
        List<Map<String, Object>> resultMulBaseDataList = new ArrayList<>(4);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Every column built here shares this one compare type list, which holds only field-equal
        // and field-not-equal.
        List<CompareType> commonCompareTypes = getMulBaseDataCompareType();

        // 查询多选基础资料字段
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            if (entityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) entityProperty;

                // 多选基础资料字段在分录内，不处理
                if (mulBasedataProp.getParent() instanceof EntryType
                        || mulBasedataProp.getParent() instanceof SubEntryType) {
                    continue;
                }

                // 生成ID字段的过滤列
                BasedataProp refBaseProp = (BasedataProp) mulBasedataProp.getRefBaseProp();
                IDataEntityProperty prop = refBaseProp.getRefIdProp();
                if (prop instanceof IFieldHandle) {
                    Map<String, Object> idColumn = new HashMap<>();
                    idColumn.put("entryEntity", entityNumber);
                    idColumn.put("fieldName", entityProperty.getName() + '.' + prop.getName());
                    idColumn.put("fieldCaption", mulBasedataProp.getDisplayName().toString());
                    idColumn.put("compareGroupID", "9");
                    idColumn.put("compareTypes", commonCompareTypes);

                    // ID字段强制使用文本类型
                    idColumn.put("type", "text");
                    // The fieldType value goes with the text type set just above for the id
                    // column.
                    idColumn.put("fieldType", -5);
                    resultMulBaseDataList.add(idColumn);
                }

                // 处理基础资料中查询字段
                RefEntityType refPropertyType = (RefEntityType) refBaseProp.getDynamicComplexPropertyType();

                // 基础资料的额外显示字段
                String extendName = refPropertyType.getExtendName();
                if (extendName == null || extendName.isEmpty()) {
                    continue;
                }

                // 解析额外字段，字符串形式如下：[number,name] ，只处理一层字段，不考虑递归
                int prefixIndex = extendName.indexOf("[");
                // Parsing only runs when '[' is found after position 0 and ']' after it; for
                // "x[number,name]" the names are number and name. Names are split on ',' with no
                // trimming, so a space after a comma stays part of the name and matches no field.
                int suffixIndex = extendName.indexOf("]");
                if (prefixIndex > 0 && suffixIndex > 0 && suffixIndex > prefixIndex
                        && extendName.length() > prefixIndex + 1) {
                    String entityKey = entityProperty.getName();
                    String baseEntityId = mulBasedataProp.getBaseEntityId();
                    String entityName = mulBasedataProp.getDisplayName().toString();
                    // 从额外显示字段中提取需要显示的字段
                    extendName = extendName.substring(prefixIndex + 1, suffixIndex);
                    Set<String> refPropSet = Arrays.stream(extendName.split(",")).collect(Collectors.toSet());

                    // 逐字段处理
                    MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    List<FilterField> baseEntityFilterField = helper.getFilterFields(baseEntityType, false);
                    // 只保留单据头中的字段
                    Set<String> billHeadColumns = getBillHeadColumns(baseEntityId);
                    for (FilterField field : baseEntityFilterField) {
                        String fieldName = field.getFieldName();
                        // A referenced field is kept only when it is both listed in the extend
                        // name and found among the basedata's bill head columns.
                        if (refPropSet.contains(fieldName) && billHeadColumns.contains(fieldName)) {
                            Map<String, Object> columnMap = field.createFilterColumn();
                            columnMap.put("entryEntity", entityNumber);
                            columnMap.put("fieldName", entityKey + ".fbasedataid." + field.getFieldName());
                            columnMap.put("fieldCaption", entityName + "." + field.getCaption().toString());
                            columnMap.put("compareTypes", commonCompareTypes);
                            resultMulBaseDataList.add(columnMap);
                        }
                    }
                }
            }
        }

        return resultMulBaseDataList;
    }

    /**
     * 获取多选基础资料的比较符号
     */
    public static List<CompareType> getMulBaseDataCompareType() {
        // 多选基础资料只返回FIELDEQUAL和FIELDNOTEQUAL这两个比较类型
        List<CompareType> commonCompareTypes = EntityTypeUtil.setCompareTypes(Collections.emptyList(), true, true);
        Iterator<CompareType> compareTypeIterator = commonCompareTypes.iterator();
        while (compareTypeIterator.hasNext()) {
            CompareType next = compareTypeIterator.next();
            String compareTypeId = next.getId();
            if (!compareTypeId.equals(CompareTypeEnum.FIELDEQUAL.getId())
                    && !compareTypeId.equals(CompareTypeEnum.FIELDNOTEQUAL.getId())) {
                compareTypeIterator.remove();
            }
        }
        return commonCompareTypes;
    }

    /**
     * 处理多选基础资料字段的查询，将其ID字段和一层属性字段生成过滤字段
     */
    public static List<FilterField> getMulBaseDataFilterFiled(String entityNumber, EntityTypeUtil helper) {
        // Builds the same id and extend-name fields as buildMulBaseDataFilter, but as FilterField
        // objects instead of column maps.
        List<FilterField> resultList = new ArrayList<>(4);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<CompareType> commonCompareTypes = getMulBaseDataCompareType();

        // 查询多选基础资料字段
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            if (entityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) entityProperty;

                // 多选基础资料字段在分录内，不处理
                if (mulBasedataProp.getParent() instanceof EntryType
                    || mulBasedataProp.getParent() instanceof SubEntryType) {
                    continue;
                }

                // 生成ID字段的过滤字段
                BasedataProp refBaseProp = (BasedataProp) mulBasedataProp.getRefBaseProp();
                IDataEntityProperty prop = refBaseProp.getRefIdProp();
                if (prop instanceof IFieldHandle) {
                    FilterField idFilterField = new FilterField(entityType, mulBasedataProp, null, null, null);
                    idFilterField.setCaption(mulBasedataProp.getDisplayName());
                    idFilterField.setFieldName(entityProperty.getName() + '.' + prop.getName());
                    // The id field's full name is the one derived for the multi-select property
                    // with "_id" appended, so it differs from the plain multi-select field's full
                    // name.
                    idFilterField.setFullFieldName(idFilterField.getFullFieldName() + "_id");
                    idFilterField.setCompareGroupID("9");
                    idFilterField.setCompareTypes(commonCompareTypes);

                    // ID字段强制使用文本类型
                    idFilterField.setFieldType(-5);
                    resultList.add(idFilterField);
                }

                // 处理基础资料中查询字段
                RefEntityType refPropertyType = (RefEntityType) refBaseProp.getDynamicComplexPropertyType();

                // 基础资料的额外显示字段
                String extendName = refPropertyType.getExtendName();
                if (extendName == null || extendName.isEmpty()) {
                    continue;
                }

                // 解析额外字段，字符串形式如下：[number,name] ，只处理一层字段，不考虑递归
                int prefixIndex = extendName.indexOf("[");
                int suffixIndex = extendName.indexOf("]");
                if (prefixIndex > 0 && suffixIndex > 0 && suffixIndex > prefixIndex
                    && extendName.length() > prefixIndex + 1) {
                    String entityKey = entityProperty.getName();
                    String baseEntityId = mulBasedataProp.getBaseEntityId();
                    String entityName = mulBasedataProp.getDisplayName().toString();
                    // 从额外显示字段中提取需要显示的字段
                    extendName = extendName.substring(prefixIndex + 1, suffixIndex);
                    Set<String> refPropSet = Arrays.stream(extendName.split(",")).collect(Collectors.toSet());

                    // 逐字段处理
                    MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    List<FilterField> baseEntityFilterField = helper.getFilterFields(baseEntityType, false);
                    // 只保留单据头中的字段
                    Set<String> billHeadColumns = getBillHeadColumns(baseEntityId);
                    for (FilterField field : baseEntityFilterField) {
                        String fieldName = field.getFieldName();
                        if (refPropSet.contains(fieldName) && billHeadColumns.contains(fieldName)) {
                            // The FilterField objects returned by helper.getFilterFields are
                            // renamed and recaptioned in place, with "field.fbasedataid." prefixed
                            // to both the field name and the full field name, and then added to
                            // the result.
                            field.setFieldName(entityKey + ".fbasedataid." + field.getFieldName());
                            field.setFullFieldName(entityKey + ".fbasedataid." + field.getFullFieldName());
                            field.setCaption(new LocaleString(entityName + "." + field.getCaption().toString()));
                            field.setCompareTypes(commonCompareTypes);
                            resultList.add(field);
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 获取单据头字段集合
     */
    public static Set<String> getBillHeadColumns(String entityNumber) {
        // Builds the property tree of the entity and returns an empty set when there is none.
        TreeNode treeNode =
            FormTreeBuilder.buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entityNumber),
                new PropTreeBuildOption());
        Set<String> billHeadColumnSet = new HashSet<>(16);
        if (treeNode == null) {
            return billHeadColumnSet;
        }
        List<TreeNode> children = treeNode.getChildren();
        for (TreeNode node : children) {
            // Only the first child whose id is "billhead" is used; its own id and every descendant
            // id go into the set, so "billhead" itself is always included when found.
            if ("billhead".equals(node.getId())) {
                appendBillHeadColumn(billHeadColumnSet, node);
                break;
            }
        }
        return billHeadColumnSet;
    }

    /**
     * 追加单据头字段，递归子字段
     */
    public static void appendBillHeadColumn(Set<String> billHeadColumnSet, TreeNode node) {
        // Adds the node's id before visiting its children, depth first; a null or empty child list
        // ends the recursion.
        billHeadColumnSet.add(node.getId());

        // 递归子节点
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode child : children) {
                appendBillHeadColumn(billHeadColumnSet, child);
            }
        }
    }

    /**
     * 获取多选基础资料字段
     */
    public static Set<String> getMulBaseDataEntity(String entityNumber) {
        // Collects the names of every multi-select basedata field in the entity's all-fields map,
        // with no filtering by entry.
        Set<String> mulBaseDataEntitySet = new HashSet<>(1);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // 遍历字段列表，加入多选基础资料字段
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty entityProperty = entry.getValue();
            if (entityProperty instanceof MulBasedataProp) {
                mulBaseDataEntitySet.add(entityProperty.getName());
            }
        }
        return mulBaseDataEntitySet;
    }
}
