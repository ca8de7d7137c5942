/*
 * Adapts the inherited PC insight-result conversion for mobile display by overriding only the
 * hooks the parent calls. It adds mobile styles, hides row icons, and folds individually listed
 * pass and exception rows into one summary row. The result map is the parent's with IS_PC set to
 * false. createTotalRow classifies rows by the icon names that getIcon assigns in
 * createCardRowIcon.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MobileRelationItem;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;

/**
 * @Description : 移动端展示结果数据转换
 */
public class IDISchemaResultMobileDataConvert extends IDISchemaResultPCDataConvert {

    private static final Log logger = LogFactory.getLog(IDISchemaResultMobileDataConvert.class);

    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {

        Map<String, Object> resultMap = super.convertObject(schemaResult, schema);
        // Only the IS_PC entry is set here; every other key comes from the parent unchanged.
        resultMap.put(IS_PC, Boolean.FALSE);
        return resultMap;
    }

    @Override
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult schemaResult) {

        List<CardRowModel> rowList = super.createHeader(schema, schemaResult);
        // Assumes the parent returns at least one header row, since get(0) is read; the width cap
        // applies only to that first row's main section.
        rowList.get(0).addMainStyle("max-width", "190px");
        return rowList;
    }

    @Override
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("查看小k洞察详情", "IDISchemaResultMobileDataConvert_2", "data-idi-core", new Object[0]);
    }

    @Override
    protected CardModel createCard(int index, AreaResult areaResult) {
        CardModel cardModel = super.createCard(index, areaResult);

        // Cards alternate their left border colour by position: even indexes (0, 2, …) take the
        // first colour and odd ones the second. The other three borders are zeroed so only the
        // left stripe shows.
        cardModel.addCardStyle("border-left-color",  index % 2 == 0 ? "#EA5E56" : "#4598F0");
        cardModel.addCardStyle("border-top",  "0px");
        cardModel.addCardStyle("border-right",  "0px");
        cardModel.addCardStyle("border-bottom",  "0px");

        cardModel.addCardStyle("background-color",  "#ffffff");

        return cardModel;

    }


    @Override
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {
        // Builds one summary row when at least two statistic rows carry a pass or exception icon,
        // then drops those individual rows from cardRowModelList. With zero or one such row,
        // nothing is added or removed.
        int agree = 0;
        int disagree = 0;
        List<MobileRelationItem> agreeList = new ArrayList<>();
        List<MobileRelationItem> disagreeList = new ArrayList<>();
        List<CardRowModel> waitRemove = new ArrayList<>();
        for (CardRowModel cardRowModel : statisticCardRowModelList) {
            List<ItemModel> mainDesc = cardRowModel.getMainDesc();
            ItemModel iconItemModel = mainDesc.get(0);
            // A row without an icon (a result with an empty status, not started) is not counted.
            if (!(iconItemModel instanceof IconItemModel)) {
                continue;
            }
            String iconName = ((IconItemModel) iconItemModel).getIconName();
            // The "agree" test runs before the "exception" test, so any icon name containing
            // "agree" is counted as compliant even if it also contains "exception". A row with an
            // icon must have a TextItemModel at index 1, or the cast fails.
            if (iconName.indexOf(ICON_AGREE) > -1) {
                agree++;
                agreeList.add(new MobileRelationItem(((TextItemModel) mainDesc.get(1)).getContent(), "agree"));
                waitRemove.add(cardRowModel);
            } else if (iconName.indexOf(ICON_EXCEPTION) > -1) {
                disagree++;
                disagreeList.add(new MobileRelationItem(((TextItemModel) mainDesc.get(1)).getContent(), "none"));
                waitRemove.add(cardRowModel);
            }
        }
        StringBuilder totalTextSb = new StringBuilder();
        // Example: 3 agree rows and 1 exception row give a sum of 4, so the text is the compliant
        // count 3 followed by the not-detected count 1. A single counted row leaves the text empty
        // and skips the whole block below.
        if (agree + disagree > 1) {
            if (agree > 0) {
                totalTextSb.append(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultMobileDataConvert_0", "data-idi-core", new Object[0]), agree));
            }
            if (disagree > 0) {
                totalTextSb.append(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultMobileDataConvert_1", "data-idi-core", new Object[0]), disagree));
            }
        }
        if (totalTextSb.length() > 0) {
            DecisionResult result = new DecisionResult();
            result.setShowText(totalTextSb.toString());
            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            result.setFrontEndResult(frontEndResult);
            result.setDecision(new Decision());

            // The summary row is built from a blank DecisionResult with an empty Decision, so
            // createCardRow must put an IconItemModel first in the second section, or the cast
            // below fails.
            CardRowModel cardRowTotalModel = createCardRow(result);
            List<ItemModel> secondDesc = cardRowTotalModel.getSecondDesc();
            IconItemModel iconModel = (IconItemModel) secondDesc.get(0);
            iconModel.setIconName("arrow.png");

            iconModel.addItemStyle("transform", "rotate(270deg)");
            // Removing the display entry undoes a display:none such as the ones this class sets on
            // icons, so the arrow stays visible at 24px.
            iconModel.getItemStyle().remove("display");
            iconModel.addImageStyle("width", "24px");
            iconModel.addImageStyle("height", "24px");

            cardRowModelList.add(cardRowTotalModel);

            // 合规项放在最前
            agreeList.addAll(disagreeList);
            if (!agreeList.isEmpty()) {
                cardRowTotalModel.setDataList(agreeList);
            }
            // Only rows counted above are removed, and only where the same objects are also in
            // cardRowModelList. The summary row was appended before removal, so it stays at the
            // end.
            cardRowModelList.removeAll(waitRemove);
        }

    }

    @Override
    protected void tableDataIconStyleChange(IconItemModel iconItemModel) {

        // Table-data icons are hidden entirely on mobile.
        iconItemModel.addItemStyle("display", "none");
    }

    @Override
    protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {
        // Invoice rows drop their second section and let the main section take the full width.
        cardRowModel.addSecondStyle("display", "none");
        cardRowModel.addMainStyle("width", "100%");
    }

    @Override
    protected IconItemModel createCardRowIcon(DecisionResult result) {
        // An empty status returns null, so the row gets no status icon. Otherwise the placeholder
        // image name is replaced by the name getIcon maps the status to.
        String status = result.getStatus();
        if (!StringUtils.isEmpty(status)) {
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        }
        return null;
    }

    @Override
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> exceptionList) {
        if (null != iconModel) {
            iconModel.addItemStyle("display", "none");
        }
        // With no related-bill exceptions, the main text takes 91% of the row. Otherwise it shares
        // the row 50/46 with the exception items, which are right-aligned in the second section.
        if (exceptionList.isEmpty()) {
            cardRowModel.addMainStyle("width", "91%");
        } else {
            cardRowModel.addMainStyle("width", "50%");
            // 关联单据异常添加
            cardRowModel.setSecondDesc(exceptionList);
            cardRowModel.addSecondStyle("width", "46%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
        }
    }


    @Override
    protected IconItemModel createCardRowIcon(LinkUpBillResult result) {
        // Same rule as the DecisionResult overload, applied to a single related-bill result's
        // status.
        String status = result.getStatus();
        if (!StringUtils.isEmpty(status)) {
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        }
        return null;
    }
}
