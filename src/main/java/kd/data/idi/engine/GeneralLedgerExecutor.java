/*
 * Reads a general-ledger balance for one accounting-dimension value taken from the current bill
 * and shows the closing local-currency balance as hover text. It resolves the organization from
 * the bill, finds the account book's account table and period type, and picks the period
 * containing today. From these it builds a JSON parameter map and calls getBalance on the fi/gl
 * BalanceService through DispatchServiceHelper. The account-table and period lookups are cached on
 * the SchemaContext from SchemaContext.get() when one exists. Each missing input is logged and
 * raised as a KDBizException.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIJSONUtils;

public class GeneralLedgerExecutor implements DecisionExecutor {

    /**
     * The set is serialized as the "selector" parameter, naming the balance columns requested; of
     * the returned columns, only endlocal is read here.
     */
    private Set<String> balanceFields = new HashSet<String>() {
        {
            add("account");
            add("assgrp");
            add("currency");
            add("beginfor");
            add("debitfor");
            add("creditfor");
            add("endfor");
            add("beginlocal");
            add("debitlocal");
            add("creditlocal");
            add("endlocal");
            add("yeardebitfor");
            add("yeardebitlocal");
            add("yearcreditfor");
            add("yearcreditlocal");
            add("beginqty");
            add("debitqty");
            add("creditqty");
            add("endqty");
            add("yeardebitqty");
            add("yearcreditqty");
        }
    };

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        GeneralLedger generalLedger = decision.getGeneralLedger();
        DynamicObject selfBill = ExecutorHelper.getSelfBill(context);
        String orgField = generalLedger.getOrgField();
        Object openOrgId = ExecutorHelper.getValueByName(selfBill, orgField, false);
        // When the raw organization value is not a number and the field is a dotted path, the id
        // is taken from getParentObjectIdByName for that path instead.
        if (openOrgId != null && !(openOrgId instanceof Number) && orgField.contains(".")) {
            openOrgId = ExecutorHelper.getParentObjectIdByName(selfBill, orgField);
        }
        // An organization id of zero is treated the same as a missing one and goes to the else
        // branch.
        if (openOrgId instanceof Number && ((Number) openOrgId).intValue() != 0) {
            // 从账簿里找到账表
            DynamicObject accountTable = getAccountTable((Number) openOrgId, generalLedger.getBookTypeId());
            if (accountTable == null) {
                SchemaExecutorLogger.error("account table not found!["+openOrgId+"]["+generalLedger.getBookTypeId()+"]");
                throw new KDBizException(ResManager.loadKDString("账簿类型不存在", "GeneralLedgerExecutor_2", "data-idi-core"));
            }
            Map<String, Object> param = new HashMap<>();
            param.put("orgId", openOrgId);
            param.put("bookTypeId", generalLedger.getBookTypeId());
            param.put("currencyId", generalLedger.getCurrencyId());
            param.put("accountTableId", accountTable.getLong("accountTableId"));
            Long periodType = accountTable.getLong("periodTypeId");
            // A non-positive period type id falls back to 1 before the period lookup.
            if (periodType <= 0){
                periodType = 1L;
            }
            // 找出当前日期所在的期间
            Long period = getCurrentPeriodByDate(periodType);
            if (period == null) {
                SchemaExecutorLogger.error("period is empty");
                throw new KDBizException(ResManager.loadKDString("根据账簿类型上的期间类型与当前日期，获得的期间为空", "GeneralLedgerExecutor_3", "data-idi-core"));
            }
            // The period id is sent as a string, while the other ids go in as numbers.
            param.put("periodId", String.valueOf(period));

            String asstactType = generalLedger.getAsstactTypeFlexField();
            if (StringUtils.isEmpty(asstactType)){
                SchemaExecutorLogger.error("asstactType is empty");
                throw new KDBizException(ResManager.loadKDString("核算维度类型不存在","GeneralLedgerExecutor_4", "data-idi-core"));
            }
            // 核算项
            Object supplierId = ExecutorHelper.getValueByName(selfBill, generalLedger.getFieldNumber(), false);
            // A reference field gives a DynamicObject, and its primary key is used as the
            // dimension value.
            if (supplierId instanceof DynamicObject) {
                supplierId = ((DynamicObject) supplierId).getPkValue();
            }
            // As with the organization, a missing, non-numeric or zero value stops the decision.
            if (!(supplierId instanceof Number) || ((Number) supplierId).intValue() == 0) {
                SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                throw new KDBizException(ResManager.loadKDString("核算维度值不存在", "GeneralLedgerExecutor_5", "data-idi-core"));
            }
            Long accountId = generalLedger.getAccountId();
            // The structure maps account id to a list of dimension maps; here there is a single
            // map, for example {accountId: [{asstactType: 1001}]}.
            Map<Long, List<Map<String, Object>>> accountAssgrp = new HashMap<>();
            List<Map<String, Object>> supplier = new ArrayList<>();
            Map<String, Object> supplierItem = new HashMap<>();
            supplierItem.put(asstactType, supplierId);// 核算维度类型 -> 核算项id
            supplier.add(supplierItem);
            accountAssgrp.put(accountId, supplier);
            param.put("accountAssgrp", accountAssgrp);
            param.put("selector", balanceFields);
            // The whole parameter map goes to the service as one JSON string, its only argument.
            String paramStr = SerializationUtils.toJsonString(param);
            String balanceResult =(String)DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{paramStr});
            DecisionFrontEndResult frontEndResult = null;
            // Both an empty reply and the literal text "null" mean that no balance exists.
            if (StringUtils.isEmpty(balanceResult) || "null".equals(balanceResult)) {
                // 没有数据
                throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6", "data-idi-core"));
            }else{
                frontEndResult = new DecisionFrontEndResult();
                List<Map> list = SerializationUtils.fromJsonStringToList(balanceResult, Map.class);
                if(list.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6", "data-idi-core"));
                }else {
                    try {
                        // Each row whose endlocal is present and not "0" overwrites the hover
                        // text, so the last such row wins; rows with endlocal 0, 150.5 and 20 show
                        // 20.
                        for(Map data : list) {
                            Number endlocal = (Number)data.get("endlocal");
                            String endlocalStr = String.valueOf(endlocal);
                            if (!"null".equals(endlocalStr) && !"0".equals(endlocalStr)){
                                frontEndResult.setHoverText(ExecutorHelper.currencyToString(endlocal));
                            }
                        }
                    }
                    catch(Throwable ex) {
                        //不处理错误,无法取出则手形框无内容
                        SchemaExecutorLogger.error("result:" + balanceResult, ex);
                    }
                }
            }
            DecisionResult result = new DecisionResult();
            result.setDecision(decision);
            result.setFrontEndResult(frontEndResult);
            SchemaExecutorLogger.info(decision.getName() + "\nparam:" + param + "\nresult:" + result+"\ndecisionResult:" + IDIJSONUtils.toJsonString(result));
            return result;
        } else {

            SchemaExecutorLogger.error("open org id error![" + orgField + "][" + openOrgId + "]");
            throw new KDBizException(ResManager.loadKDString("核算组织不存在", "GeneralLedgerExecutor_1", "data-idi-core"));
        }
    }

    /**
     * Serves the account book row from the SchemaContext cache, or queries gl_accountbook by
     * organization and book type; the field aliases match the names read in execute.
     */
    private DynamicObject getAccountTable(Number orgId, Number bookTypeId) {
        SchemaContext schemaContext = SchemaContext.get();
        if (schemaContext != null && schemaContext.getCurrentGLAccountTable(orgId, bookTypeId) != null) {
            return schemaContext.getCurrentGLAccountTable(orgId, bookTypeId);

        }

        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        DynamicObjectCollection collection =
                QueryServiceHelper.query("gl_accountbook", "accounttable.id accountTableId, periodtype.id periodTypeId",
                        new QFilter[]{orgFilter, bookFilter},
                        null);
        // Only the first matching book is used and cached; a miss is not cached, so each later
        // call queries again.
        if (!collection.isEmpty()) {
            DynamicObject object = collection.get(0);
            if (schemaContext != null){
                schemaContext.setCurrentGLAccountTable(orgId, bookTypeId, object);
            }
            return object;
        }
        return null;
    }

    /**
     * Serves the period id from the SchemaContext cache keyed by period type, or queries bd_period
     * for a period of that type covering today.
     */
    private Long getCurrentPeriodByDate(Long periodType) {
        SchemaContext schemaContext = SchemaContext.get();
        if (schemaContext != null && schemaContext.getCurrentGLPeriodId(periodType) != null) {
            return schemaContext.getCurrentGLPeriodId(periodType);
        }
        // A period matches when it begins by today at 23:59:59 and ends on or after today at
        // midnight, so one whose end date is stored as today at midnight matches too.
        Date date = KDDateUtils.today();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        QFilter qFilter1 = new QFilter("beginDate", "<=", calendar.getTime());
        QFilter qFilter2 = new QFilter("enddate", ">=", date);
        QFilter qFilter3 = new QFilter("periodtype", "=", periodType);
        // Results are sorted by number, so when several periods cover today the first in that
        // order is chosen.
        DynamicObjectCollection query =
                QueryServiceHelper.query("bd_period", "id,number,name", new QFilter[]{qFilter1, qFilter2, qFilter3},
                        "number");
        if (!query.isEmpty()) {
            Long periodId = query.get(0).getLong("id");
            // Only a non-null id is cached and returned; otherwise the caller receives null and
            // throws.
            if (periodId != null) {
                if (schemaContext != null){
                    schemaContext.setCurrentGLPeriodId(periodType, periodId);
                }
                return periodId;
            }
        }
        return null;
    }
}
