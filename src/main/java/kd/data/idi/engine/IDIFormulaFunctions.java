/*
 * Supplies custom formula functions through the IFormulaFunctions interface. The constructor
 * reflects over this class and registers each method whose modifiers are exactly private, that
 * takes a single List and that returns Object, under its lower-cased name. evalFunction then looks
 * names up case-insensitively and invokes the matching method with the formula's whole argument
 * list. The registered functions cover list membership, date parsing, relative-date tests built on
 * KDDateUtils, date differences by year, quarter, month or day, and text or decimal comparisons
 * chosen by an operator string. The public static arrayDiff sits outside this registry: it reads
 * the field list from an arrayDiff(...) rule text itself and reports whether the listed entry
 * fields of a bill hold different sets of values.
 */
package kd.data.idi.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.api.FuncInfo;
import kd.bos.formula.platform.api.IFormulaFunctions;
import kd.bos.kscript.KScriptException;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * 实现IFormulaFunctions的定制公式引擎
 */
public class IDIFormulaFunctions implements IFormulaFunctions {

    //数据智能平台内置的自定义公式
    private Map<String, IDIFuncInfo> funcInfo = new LinkedHashMap<>();

    /**
     * Registration is by reflection, so a new formula function needs only a method that passes
     * this filter. The filter requires modifiers equal to exactly Modifier.PRIVATE, so a private
     * static or private final method fails the equality. It also requires one parameter of type
     * java.util.List and a declared return type of Object. Keys are lower-cased, so two matching
     * methods that differ only in case keep whichever getDeclaredMethods returns last, and that
     * order is not fixed. Caption, formula and description are empty strings and the category is
     * OTHER.
     */
    public IDIFormulaFunctions(){
    	Method[] methods = this.getClass().getDeclaredMethods();
    	for (Method method : methods) {
			int modifiers = method.getModifiers();
			int parameterCount = method.getParameterCount();
			Class<?> returnType = method.getReturnType();
			
			// checkDate, getDateFormat, the format helpers and the static formatTo methods all
			// fail this test, so formulas cannot call them.
			if(modifiers == Modifier.PRIVATE &&
				parameterCount == 1 &&
				returnType == Object.class
			) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if(parameterTypes.length == 1 && parameterTypes[0] == List.class) {
					funcInfo.put(method.getName().toLowerCase(), new IDIFuncInfo(method.getName(), "", "", "OTHER", "", method));
				}
			}
		}
    }

    @Override
    public boolean existFunction(String funcName) {
        // A null name is reported as absent instead of failing on toLowerCase. The same
        // lower-casing used at registration makes lookups case-insensitive, so ISTODAY and isToday
        // find the same entry.
        if(funcName == null) return false;
        return funcInfo.containsKey(funcName.toLowerCase());
    }

    @Override
    public String[] getAllFuncNames() {
        // The names returned are the lower-cased keys, not the methods' declared spelling.
        return funcInfo.keySet().toArray(new String[0]);
    }

    @Override
    public String getFuncCategory(String funcName) {
        if(funcName != null && this.funcInfo.containsKey(funcName.toLowerCase())){
            // getFuncCatetory is inherited from FuncInfo, and every entry built by the constructor
            // carries OTHER.
            return this.funcInfo.get(funcName.toLowerCase()).getFuncCatetory();
        }
        return null;
    }

    @Override
    public String getFuncDesc(String funcName) {
        if(funcName != null && this.funcInfo.containsKey(funcName.toLowerCase())){
            // A known name yields the empty description stored at registration, while an unknown
            // or null name yields null, so callers can tell the two apart.
            return this.funcInfo.get(funcName.toLowerCase()).getFuncDesc();
        }
        return null;
    }

    @Override
    public String getFuncCaption(String funcName) {
        if(funcName != null && this.funcInfo.containsKey(funcName.toLowerCase())) {
            // As with the description, the caption of a registered function is the empty string
            // set in the constructor.
            return this.funcInfo.get(funcName.toLowerCase()).getFuncCaption();
        }
        return null;
    }

    @Override
    public String getFuncFormula(String funcName) {
        if(funcName != null && this.funcInfo.containsKey(funcName.toLowerCase())){
            // The formula text is also stored as an empty string at registration.
            return this.funcInfo.get(funcName.toLowerCase()).getFuncFormula();
        }
        return null;
    }

    @Override
    public String getParaFormId(String funcName) {
        if(funcName != null && this.funcInfo.containsKey(funcName.toLowerCase())){
            return this.funcInfo.get(funcName.toLowerCase()).getParaFormId();
        }
        return null;
    }

    @Override
    public Object evalFunction(String funcName, List list) throws KScriptException {
        // Unlike existFunction, a null name here raises an error instead of returning a default.
        if(funcName == null) throw new KScriptException("funcName is null");
        IDIFuncInfo funcInfo = this.funcInfo.get(funcName.toLowerCase());
        if(funcInfo == null) throw new KScriptException(String.format("%s function not found!", funcName));
        try {
            Method method = funcInfo.getMethod();
            // The whole argument list becomes the single List parameter, and each function checks
            // its own argument count. Reflection may call the private method because the calling
            // class is the declaring class.
            return method.invoke(this, list);
        } catch (Exception ex){
            // Every failure is rethrown as a new KScriptException whose message is the caught
            // exception's toString and whose cause keeps the original. This includes a
            // KScriptException raised inside a function, which reflection wraps in
            // InvocationTargetException, and casting errors on bad arguments.
            throw new KScriptException(ex.toString(), ex);
        }
    }

    /**
     * Returns the argument list unchanged, so newArray(a, b, c) yields a List that arrayIn accepts
     * as its second argument.
     */
    private Object newArray(List param){
        return param;
    }

    private Object arrayIn(List param) throws KScriptException {
        if(param.size() != 2){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        // Multilingual text values are turned into their string form first, so they can match
        // plain strings in the list. List.contains then uses equals, so for example Integer 1 does
        // not match Long 1.
        o = o instanceof OrmLocaleValue ? o.toString(): o;
        Object checkList = param.get(1);
        // A second argument that is not a List is rejected with the same message as a wrong
        // argument count.
        if(checkList instanceof List){
            return ((List) checkList).contains(o);
        }else {
            throw new KScriptException("parameters error");
        }
    }

    private DateFormat getDateFormat() {
        // This date format is shared by parseDate, the isToday family and checkDate, while the
        // date-time format below is used only by parseDateTime.
        return KDDateFormatUtils.getDateFormat();
    }

    private DateFormat getDateTimeFormat() {
        return KDDateFormatUtils.getDateTimeFormat();
    }

    private Object parseDate(List param) throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        String dateStr = String.valueOf(param.get(0));
        Date date = null;
        // Any parse failure is swallowed and null is returned, so a caller must treat null as "not
        // a date" rather than expect an error.
        try {
            date = getDateFormat().parse(dateStr);
        } catch (Throwable ex){}
        return date;
    }

    private Object parseDateTime(List param) throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        String dateStr = String.valueOf(param.get(0));
        Date date = null;
        try {
            // Works like parseDate but uses the date-time format, so the text must carry the time
            // part that format expects; failures again give null.
            date = getDateTimeFormat().parse(dateStr);
        } catch (Throwable ex){}
        return date;
    }

    private Object isToday(List param) throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        // Today and the argument are both rendered in the same format and compared as text, so
        // only the fields that format prints decide the match. A non-Date argument is parsed and
        // then reformatted, and if parsing fails paramDate stays empty and the result is false.
        final String checkDate = dateFormat.format(KDDateUtils.today());
        String paramDate = "";
        if(o instanceof Date){
            paramDate = dateFormat.format((Date) o);
        }else{
            try {
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            }catch (Throwable ex){
            }
        }
        return checkDate.equals(paramDate);
    }

    private Object isYesterday(List param) throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        // Uses the same text comparison as isToday, against today shifted back one day with
        // KDDateUtils.addDays.
        final String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), -1));
        String paramDate = "";
        if(o instanceof Date){
            paramDate = dateFormat.format((Date) o);
        }else{
            try {
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            }catch (Throwable ex){
            }
        }
        return checkDate.equals(paramDate);
    }

    private Object isTomorrow(List param) throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        DateFormat dateFormat = getDateFormat();
        // Works like isYesterday, but one day forward.
        final String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), 1));
        String paramDate = "";
        if(o instanceof Date){
            paramDate = dateFormat.format((Date) o);
        }else{
            try {
                paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
            }catch (Throwable ex){
            }
        }
        return checkDate.equals(paramDate);
    }

    /**
     * Shared range test for the week and month functions. A value that is neither a Date nor
     * parseable text gives false instead of an error.
     */
    private Object checkDate(Object o, Date startDate, Date endDate) {
        DateFormat dateFormat = getDateFormat();
        Date paramDate = null;
        if(o instanceof Date){
            paramDate = (Date) o;
        }else{
            try {
                paramDate = dateFormat.parse(String.valueOf(o));
            }catch (Throwable ex){
            }
        }
        if(paramDate == null) return false;
        // The range includes startDate and excludes endDate, compared in epoch milliseconds, so a
        // Date exactly equal to endDate falls outside. A Date argument keeps its time of day here,
        // unlike the text comparison in isToday.
        return startDate.getTime() <= paramDate.getTime() && paramDate.getTime() < endDate.getTime();
    }

    private Object isThisWeek(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        // Offset 0 selects the current week from KDDateUtils. isLastWeek and isNextWeek pass -1
        // and 1, and the month functions do the same with getTheMonthStart and getTheMonthEnd.
        final Date startDate = KDDateUtils.getTheWeekStart(0);
        final Date endDate = KDDateUtils.getTheWeekEnd(0);
        return checkDate(o, startDate, endDate);
    }

    private Object isLastWeek(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        final Date startDate = KDDateUtils.getTheWeekStart(-1);
        final Date endDate = KDDateUtils.getTheWeekEnd(-1);
        return checkDate(o, startDate, endDate);
    }

    private Object isThisMonth(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        // Same pattern as the week checks, with month bounds at offset 0.
        final Date startDate = KDDateUtils.getTheMonthStart(0);
        final Date endDate = KDDateUtils.getTheMonthEnd(0);
        return checkDate(o, startDate, endDate);
    }

    private Object isLastMonth(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        final Date startDate = KDDateUtils.getTheMonthStart(-1);
        final Date endDate = KDDateUtils.getTheMonthEnd(-1);
        return checkDate(o, startDate, endDate);
    }

    private Object isNextWeek(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        final Date startDate = KDDateUtils.getTheWeekStart(1);
        final Date endDate = KDDateUtils.getTheWeekEnd(1);
        return checkDate(o, startDate, endDate);
    }

    private Object isNextMonth(List param)throws KScriptException {
        if(param.size() != 1){
            throw new KScriptException("parameters error");
        }
        Object o = param.get(0);
        final Date startDate = KDDateUtils.getTheMonthStart(1);
        final Date endDate = KDDateUtils.getTheMonthEnd(1);
        return checkDate(o, startDate, endDate);
    }
    
    /**
     * 计算时间差
     * dateDiffUnit(date1, date2, unit)
     * unit可为空则结果按天计算，可选Y,Q,M,D分别按年、季度、月、日
     */
    private Object dateDiffUnit(List paramList) throws KScriptException {
    	// Accepts two or three arguments. Both dates must be a String or a Date, so any other
    	// type, including null, is rejected before parsing.
    	if(paramList == null || paramList.size() < 2 || paramList.size() > 3) {
    		throw new KScriptException("dateDiffUnit Function format error");
    	}
    	
    	Object startDateParam = paramList.get(0);
        Object endDateParam = paramList.get(1);
        if((!(startDateParam instanceof String) && !(startDateParam instanceof Date)) 
    	 || (!(endDateParam instanceof String) && !(endDateParam instanceof Date))){
        	throw new KScriptException("dateDiffUnit parameter is out of specification");
        }
        
        // A third argument that is present but null becomes the text "null" and fails the unit
        // check. Only the exact upper-case letters Y, Q, M and D pass, and with no third argument
        // the result is in days.
        String unit = paramList.size() == 3 ? String.valueOf(paramList.get(2)):null;
        if(unit != null && ! "Y".equals(unit) && ! "Q".equals(unit) && ! "M".equals(unit) && ! "D".equals(unit)) {
        	throw new KScriptException("dateDiffUnit unit is out of specification");
        }
        
        Date startDate, endDate;
        try {
        	// Date values pass through formatTimeStampToDate, which drops milliseconds, and text
        	// passes through formatStringToDate. Both yield dates at second precision, and any
        	// ParseException surfaces as a KScriptException.
        	startDate = startDateParam instanceof Date ? formatTimeStampToDate((Date) startDateParam) : formatStringToDate(String.valueOf(startDateParam));
        	endDate = endDateParam instanceof Date ? formatTimeStampToDate((Date) endDateParam) : formatStringToDate(String.valueOf(endDateParam));
		} catch (ParseException e) {
			throw new KScriptException("dateDiffUnit parse date error");
		}
		
		if(unit != null) {
			LocalDateTime startLocalDateTime = LocalDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());
			LocalDateTime endLocalDateTime = LocalDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());
			
			// years is the whole number of years from start to end, and months is the remaining
			// whole months after adding them, so its size stays below 12. Example: 2023-01-15 to
			// 2024-03-10 gives years 1 and months 1, so M returns 13 and Y returns 1 + 1/12 = 1.
			LocalDateTime tempDateTime = LocalDateTime.from(startLocalDateTime);
			long years = tempDateTime.until(endLocalDateTime, ChronoUnit.YEARS);
			tempDateTime = tempDateTime.plusYears(years);
			long months = tempDateTime.until(endLocalDateTime, ChronoUnit.MONTHS);
			
			switch(unit) {
			case "Y":return (int)(years+months/12L);
			case "M":return (int)(years*12L+months);
			case "Q":
				// Quarters come from calendar months only, ignoring days. For 2023-01-15 to
				// 2024-03-10, yearDiff is 1 and both months fall in quarter 1, giving 4 + 1 - 1 =
				// 4. From 2023-11-30 to 2024-01-01 the result is 4 + 1 - 4 = 1.
				int[] monthQuarter = new int[] {1,1,1,2,2,2,3,3,3,4,4,4};
				int yearDiff = endLocalDateTime.getYear()-startLocalDateTime.getYear();
                //获取季度
				int startMonthQuarter = monthQuarter[startLocalDateTime.getMonthValue()-1];
				int endMonthQuarter = monthQuarter[endLocalDateTime.getMonthValue()-1];
				return yearDiff*4+ endMonthQuarter - startMonthQuarter;
			// D leaves the switch and uses the same millisecond difference as the no-unit case.
			case "D":break;
			default:
			}
		}
        
		// TimeUnit.convert truncates toward zero, so partial days are dropped. For example,
		// 2024-01-01 00:00:00 to 2024-01-02 12:00:00 is 36 hours and gives 1, and an end before
		// the start gives a negative count.
		return (int)TimeUnit.DAYS.convert(endDate.getTime()-startDate.getTime(), TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private Object compareDate(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }
        if (param.size() != 3) {
            throw new KScriptException("parameters count must be 3");
        }
        if ((param.get(0) == null) || (param.get(1) == null) || (param.get(2) == null)) {
            throw new KScriptException("parameters is null");
        }
        // A non-String third argument fails this cast with ClassCastException, which evalFunction
        // wraps. A String that is not one of the six operators is rejected just below.
        String compareFlag = (String)param.get(2);
        if ((!compareFlag.equals("==")) && (!compareFlag.equals(">")) && (!compareFlag.equals("<")) && (!compareFlag.equals("!=")) && (!compareFlag.equals(">=")) && (!compareFlag.equals("<="))) {
            throw new KScriptException("No 3 parameter is not a comparison operator.");
        }

        String param1 = formatToString(param.get(0));
        String param2 = formatToString(param.get(1));

        // Dates are compared as text, not as instants. formatToString turns a Date into yyyyMMdd
        // and strips - and / from strings, so "2024-03-05" and a Date on that day both become
        // "20240305" and compare equal. Order follows the calendar only when both sides reduce to
        // the same zero-padded digit layout.
        int compareResult = param1.compareTo(param2);

        boolean result = false;
        // Maps the sign of compareTo onto the operator; the default of false cannot be reached
        // after the operator check.
        switch (compareFlag){
            case "==":
                result = compareResult == 0;
                break;
            case ">":
                result = compareResult > 0;
                break;
            case "<":
                result = compareResult < 0;
                break;
            case "!=":
                result = compareResult != 0;
                break;
            case ">=":
                result = compareResult >= 0;
                break;
            case "<=":
                result = compareResult <= 0;
                break;
        }
        return result;
    }

    private Object compareBigDecimal(List param) throws KScriptException {
        if (param == null) {
            throw new KScriptException("parameters is null");
        }
        if (param.size() != 3) {
            throw new KScriptException("parameters count must be 3");
        }
        // Only the two operands are null-checked. A null operator matches none of the accepted
        // strings and is rejected by the check below.
        if ((param.get(0) == null) || (param.get(1) == null)) {
            throw new KScriptException("parameters is null");
        }

        String compareFlag = (String)param.get(2);
        if ((!"==".equals(compareFlag)) && (!">".equals(compareFlag) ) && (!"<".equals(compareFlag))
            && (!"!=".equals(compareFlag))
            && (!">=".equals(compareFlag) ) && (!"<=".equals(compareFlag))) {
            throw new KScriptException("No 3 parameter is not a comparison operator.");
        }

        // Strings must be valid decimal text, or new BigDecimal throws NumberFormatException.
        // Other types go through their string form, so Integer 5 becomes 5.
        BigDecimal param1 = formatToBigDecimal(param.get(0));
        BigDecimal param2 = formatToBigDecimal(param.get(1));

        // compareTo ignores scale, so 1.0 and 1.00 compare equal and == returns true, which
        // BigDecimal.equals would not.
        int compareResult = param1.compareTo(param2);

        boolean result = false;
        switch (compareFlag){
            case "==":
                result = compareResult == 0;
                break;
            case ">":
                result = compareResult > 0;
                break;
            case "<":
                result = compareResult < 0;
                break;
            case "!=":
                result = compareResult != 0;
                break;
            case ">=":
                result = compareResult >= 0;
                break;
            case "<=":
                result = compareResult <= 0;
                break;
        }
        return result;
    }

    /**
     * Being static, this helper is left unregistered by the constructor's exact-private filter.
     * Values other than Date or String fall back to toString, which fails on null, and compareDate
     * rules out null beforehand.
     */
    private static String formatToString(Object dateParam){
        if(dateParam instanceof Date){
            //日期格式 yyyyMMdd
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            return simpleDateFormat.format(dateParam);
        }else if(dateParam instanceof String){
            // A text date keeps its digits in place, so 2024/03/05 and 2024-03-05 both give
            // 20240305, while 2024-3-5 gives 202435.
            String strDate = (String)dateParam;
            //将 / - 替换为空
            strDate = strDate.replaceAll("\\-|/","");
            return strDate;
        }
        return dateParam.toString();
    }

    /**
     * A BigDecimal argument is returned itself, and other values are converted through their text.
     * A Double such as 0.1 therefore becomes exactly 0.1 rather than its binary expansion.
     */
    private static BigDecimal formatToBigDecimal(Object param){
        if(param instanceof BigDecimal){
            return (BigDecimal) param;
        }else if(param instanceof String){
            return new BigDecimal((String) param);
        }
        return new BigDecimal(String.valueOf(param));
    }

    /**
     * Pairs the FuncInfo metadata with the reflected Method that evalFunction invokes.
     */
    private static class IDIFuncInfo extends FuncInfo {

        private Method method;

        IDIFuncInfo(String name, String caption, String formula, String category, String desc, Method method) {
            super(name, caption, formula, category, desc);
            this.method = method;
        }

        Method getMethod() {
            return method;
        }
    }
    /**
     * 执行脚本 arrayDiff
     *
     * @param mainType                       主单据类型
     * @param srcBillObj                     源单单据对象
     * @param ruleScript                     解析表达式
     * @param startConditionEntry            开始匹配的单据体
     * @param matchStartConditionEntryIndexList 开始匹配的单据体的分录行集合
     */
    public static boolean arrayDiff(MainEntityType mainType, DynamicObject srcBillObj, String ruleScript, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {
        // Callers pass the rule text directly, since this public static method is not a registered
        // formula function. The field list is the text between the first '(' and the first ')'. A
        // rule without arrayDiff, or whose parentheses make substring throw, ends in the same
        // KDBizException.
        String fieldOfScript = null;
        if (ruleScript.contains("arrayDiff")) {
            try {
                int startIndex = ruleScript.indexOf("(");
                int endIndex = ruleScript.indexOf(")");
                fieldOfScript = ruleScript.substring(startIndex + 1, endIndex);
            } catch (Exception scriptAnalysisEx) {
                throw new KDBizException(ResManager.loadKDString("检查规则不支持源单的多个分录", "LinkUpBillDecisionExecutor_10", "data-idi-core"));
            }
        }
        if (fieldOfScript == null) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持源单的多个分录", "LinkUpBillDecisionExecutor_10", "data-idi-core"));
        }
        // Fields are split on commas, and spaces around each field are trimmed.
        final String[] fieldOfScriptArr = fieldOfScript.split(",");
        boolean hasDifference = false;
        // entryValueMap gains one field per iteration, so each field is compared only against the
        // fields before it. With a single field nothing is compared and the result is false.
        Map<Integer, List<Object>> entryValueMap = new HashMap<>(fieldOfScriptArr.length);
        for (int i = 0; i < fieldOfScriptArr.length; i++) {
            String propScriptOfEntry = fieldOfScriptArr[i].trim();
            List<Object> currentValueList = entryValueMap.computeIfAbsent(i, k -> new ArrayList<>(1));
            // Each dotted path is scanned for the first segment that mainType reports as a
            // DynamicCollectionProperty. That segment is the entry, and everything after it and
            // its following dot is the property read from each row, so entryentity.material.number
            // gives entry entryentity and property material.number. A path with no entry segment
            // leaves its value list empty.
            String[] partOfPropArr = propScriptOfEntry.split("\\.");
            String entry = null;
            String prop = null;
            for (String partOfProp : partOfPropArr) {
                if (mainType.getProperty(partOfProp) instanceof DynamicCollectionProperty) {
                    entry = partOfProp;
                    prop = propScriptOfEntry.substring(propScriptOfEntry.indexOf(partOfProp) + partOfProp.length() + 1);
                    break;
                }
            }
            if (entry != null) {
                DynamicObjectCollection dynamicCol = srcBillObj.getDynamicObjectCollection(entry);
                // Rows of the entry named by startConditionEntry are taken only when their index
                // is in matchStartConditionEntryIndexList, and rows of any other entry are all
                // taken.
                for (int entryIndex = 0; entryIndex < dynamicCol.size(); entryIndex++) {
                    if (!entry.equals(startConditionEntry)) {
                        currentValueList.add(dynamicCol.get(entryIndex).get(prop));
                    } else if (matchStartConditionEntryIndexList.contains(entryIndex)) {
                        currentValueList.add(dynamicCol.get(entryIndex).get(prop));
                    }
                }
            }

            // The current field's own map entry is skipped. Two empty lists count as equal, and
            // one empty list counts as a difference. Otherwise the lists are compared as sets in
            // both directions with ObjectValueCompareUtil under BOOLEAN_EQUALS, so duplicates and
            // order do not matter: [A, A, B] against [B, A] shows no difference, while [A, B]
            // against [A] does.
            for (Map.Entry<Integer, List<Object>> entryMap : entryValueMap.entrySet()) {
                if (entryMap.getKey() != i) {
                    List<Object> otherEntryValueList = entryMap.getValue();
                    if (currentValueList.isEmpty() && otherEntryValueList.isEmpty()) {
                        continue;
                    } else if (currentValueList.isEmpty() || otherEntryValueList.isEmpty()) {
                        hasDifference = true;
                        // Returns at the first difference found, so later fields are never read.
                        return hasDifference;
                    } else {
                        for (Object source : currentValueList) {
                            boolean currentSourceExistInOther = false;
                            for (Object target : otherEntryValueList) {
                                if (ObjectValueCompareUtil.valueCompare(source, target, IDICompareType.BOOLEAN_EQUALS)) {
                                    currentSourceExistInOther = true;
                                    break;
                                }
                            }
                            if (!currentSourceExistInOther) {
                                hasDifference = true;
                                return hasDifference;
                            }
                        }
                        for (Object target : otherEntryValueList) {
                            boolean currentTargetExistInOther = false;
                            for (Object source : currentValueList) {
                                if (ObjectValueCompareUtil.valueCompare(target, source, IDICompareType.BOOLEAN_EQUALS)) {
                                    currentTargetExistInOther = true;
                                    break;
                                }
                            }
                            if (!currentTargetExistInOther) {
                                hasDifference = true;
                                return hasDifference;
                            }
                        }
                    }
                }
            }
        }
        return hasDifference;
    }

    /**
     * 字符串转日期(yyyy-MM-dd HH:mm:ss)
     */
    private Date formatStringToDate(String dateStr) throws ParseException {
        // Slashes and vertical bars become hyphens, and text of at most ten characters is taken as
        // a bare date at midnight. So 2024/3/5 becomes 2024-3-5 00:00:00 before parsing with
        // yyyy-MM-dd HH:mm:ss, and the single-digit month and day still parse.
        if (dateStr.contains("/")) dateStr = dateStr.replaceAll("/", "-");
        if (dateStr.contains("|")) dateStr = dateStr.replaceAll("\\|", "-");
        if (dateStr.length() <= 10) dateStr += " 00:00:00";
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.parse(dateStr);
    }
    
    private Date formatTimeStampToDate(Date unFormatDate) throws ParseException {
        // Formatting and then reparsing at second precision drops milliseconds, so two Dates
        // within the same second give a zero difference in dateDiffUnit.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.parse(dateFormat.format(unFormatDate));
    }
    
    private Object valueToString (List param) throws KScriptException{
        if (param == null) {
            throw new KScriptException("parameters is null");
        }else if (param.size() != 1) {
            throw new KScriptException("parameters count must be 1");
        }
        // A null argument becomes an empty string instead of the text "null" that String.valueOf
        // would give, and other values use their string form.
        return param.get(0) == null? "" : String.valueOf(param.get(0));
    }
    
}
