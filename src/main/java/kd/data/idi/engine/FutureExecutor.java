/*
 * Builds a table result for a decision's timeline from a bill linked upstream of the current bill,
 * of the entity type the decision names. Only the properties that the timeline references are
 * loaded. Each row field becomes a column of hover cells, and an optional remark field becomes one
 * popover per row. The columns are then read across by index to form rows. With no timeline it
 * returns null, and when no linked bill is loaded it throws a KDBizException.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TimeLine;

public class FutureExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        TimeLine timeLine = decision.getTimeLine();
        // Without a timeline there are no fields to show, so the decision yields null rather than
        // an empty result.
        if (timeLine == null){
            return null;
        }
        DynamicObject billObj = null;
        // The map is keyed by entity number, and each value holds the ids of linked bills of that
        // type.
        Map<String, HashSet<Long>> linkUpBillIds = ExecutorHelper.getLinkUpBills(context.getBillId(), context.getEntityType());
        BillInfo matchBill = decision.getMatchBill();
        // TODO now we only care about the first one
        HashSet<Long> matchBillIds = linkUpBillIds.get(matchBill.getEntityNumber());
        if (matchBillIds != null && matchBillIds.size() > 0) {
            // Only one id is used, and it is whichever the HashSet iterator yields first, which
            // has no defined order.
            Long billId = matchBillIds.iterator().next();
            Set<String> propSet = new HashSet<>();
            // propSet collects just the properties the timeline uses for this entity, so
            // loadObject reads those instead of the whole bill.
            timeLine.extractProperties(propSet, matchBill.getEntityNumber());
            billObj = ExecutorHelper.loadObject(billId, matchBill.getEntityNumber(), propSet);
        }
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        // A null billObj skips table building and reaches the exception at the end of the method.
        if (billObj != null){
            TableDataResult tableDataResult = new TableDataResult();
            tableDataResult.setTitle(decision.getName());
            decisionResult.setTableDataResult(tableDataResult);
            List<List<HoverContent>> billData = new ArrayList<>();
            List<HoverContent> remarkData = null;
            // maxRow ends as the length of the longest column, including the remark, and sets how
            // many rows are tried below.
            int maxRow = 0;
            for (String field : timeLine.getRowFields()) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, field, true);
                Object value = valueAndName.getValue();
                // A list value gives one cell per element; for user values the ref value is read
                // as a list with the same indexes, giving each chat cell its own reference.
                if (value instanceof java.util.List){
                    List list = (List)value;
                    List refValueList = (List)valueAndName.getRefValue();
                    List<HoverContent> fieldValueList =  new ArrayList<>(list.size());
                    for(int i=0;i<list.size();i++){
                        String content = list.get(i).toString();
                        fieldValueList.add(valueAndName.isUser() ?
                                HoverContent.createChat(content, refValueList.get(i)) :
                                HoverContent.createText(content));
                    }
                    billData.add(fieldValueList);
                    if (list.size() > maxRow){
                        maxRow = list.size();
                    }
                }else{
                    billData.add(Collections.singletonList(valueAndName.isUser() ?
                            HoverContent.createChat(value.toString(), valueAndName.getRefValue()) :
                            HoverContent.createText(value.toString())));
                    // A single value counts as a one-row column.
                    if (1 > maxRow){
                        maxRow = 1;
                    }
                }
            }
            BillEntityType billEntityType = (BillEntityType)billObj.getDataEntityType();
            if (StringUtils.isNotEmpty(timeLine.getRemark())){
                // The remark field name is compared case-insensitively with the bill-number
                // property, so bill-number text becomes a link to billObj instead of plain text.
                boolean isBillNo = timeLine.getRemark().equalsIgnoreCase(billEntityType.getBillNo());
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, timeLine.getRemark(), true);
                Object value = valueAndName.getValue();
                if (value instanceof java.util.List){
                    List list = (List)value;
                    List refValueList = (List)valueAndName.getRefValue();
                    List<HoverContent> fieldValueList =  new ArrayList<>(list.size());
                    for(int i=0;i<list.size();i++){
                        String content = list.get(i).toString();
                        fieldValueList.add(valueAndName.isUser() ?
                                HoverContent.createChat(content, refValueList.get(i)) :
                                isBillNo ? HoverContent.createHref(content, billObj) :HoverContent.createText(content));
                    }
                    remarkData = fieldValueList;
                }else{
                    remarkData = Collections.singletonList(
                            valueAndName.isUser() ?
                                    HoverContent.createChat(value.toString(), valueAndName.getRefValue()) :
                                    isBillNo ? HoverContent.createHref(value.toString(), billObj) : HoverContent.createText(value.toString()));
                }
                if (remarkData.size() > maxRow){
                    maxRow = remarkData.size();
                }
            }
            // Example: columns of sizes 3 and 1 with a 2-item remark give maxRow 3; row 0 holds
            // both cells, rows 1 and 2 hold the first column's cell plus a blank, and the popovers
            // are remark items 0 and 1, then a blank.
            for (int i=0;i<maxRow;i++){
                List<HoverContent> rowData = new ArrayList<>(billData.size());
                int notEmptyCount = 0;
                for (List<HoverContent> data : billData) {
                    HoverContent val = data.size() > i ? data.get(i) : null;
                    HoverContent cell;
                    if (val == null){
                        // Shorter columns are padded with a one-space text cell so every row has
                        // one cell per column.
                        cell = HoverContent.createText(" ");
                    }else{
                        notEmptyCount++;
                        cell=val;
                    }
                    rowData.add(cell);
                }
                // notEmptyCount counts only column cells, so a row where every column has run out
                // is not added, and its remark item is not shown either.
                if (notEmptyCount != 0){
                    tableDataResult.addData(rowData);
                    // One popover is added per added row, which keeps the two lists aligned by
                    // index.
                    HoverContent val = remarkData != null && remarkData.size() > i ? remarkData.get(i) : null;
                    HoverContent cell;
                    if (val == null) {
                        cell = HoverContent.createText(" ");
                    }else{
                        cell=val;
                    }
                    tableDataResult.addPopover(cell);
                }
            }
            return decisionResult;
        }
        throw new KDBizException(ResManager.loadKDString("目标单未找到", "FutureExecutor_0", "data-idi-core"));
    }

}
