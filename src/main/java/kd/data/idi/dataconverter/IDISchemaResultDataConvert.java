/*
 * Base for SchemaResult converters, with shared helpers. They map color names to hex codes and
 * status types to icon file names, build popover models from hover content, and turn schema status
 * codes into localized error text. createCardPopover builds one popover row per hover row and
 * aligns cells by position. When its first extra argument is the alarm match type, it adds a title
 * row instead and hands off to alarmCountMsgHrefContent. That method shows at most three rows
 * followed by a summary link that carries every bill id.
 */
package kd.data.idi.dataconverter;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.TextItemModel;

public abstract class IDISchemaResultDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

    /**
     * Color names accepted by getColor; any other string passes through it unchanged.
     */
    protected static final String COLOR_GREEN = "green";
    protected static final String COLOR_YELLOW = "yellow";
    protected static final String COLOR_RED = "red";

    /**
     * Maps the three named colors to hex codes and returns any other value as is, so a ready-made
     * hex code or null comes back unchanged.
     */
    String getColor(String color){
        if (COLOR_GREEN.equals(color)){
            return "#32AA70";
        }
        if (COLOR_YELLOW.equals(color)){
            return "#FFAA56";
        }
        if (COLOR_RED.equals(color)){
            return "#FF0000";
        }
        return color;
    }

    /**
     * Maps a status type to an icon file name; any type not listed falls back to the same icon as
     * "normal".
     */
    String getIcon(String type){
        switch (type){
            case "normal":
                return "agree_13_13.png";
            case "warnning":
                return "remind_28_28.png";
            case "alarming":
                return "fail.png";
            case "none":
                return "exception.png";
            case "loading":
                return "none.png";
            default:
                return "agree_13_13.png";
        }
    }
    /**
     * Builds a popover with one row and one item. HREF and CHAT contents become link items that
     * carry the content's data, while every other type becomes plain text; the item gets a gray
     * color and full width.
     */
    PopoverModel createCardPopover(HoverContent s){
        PopoverModel popoverModel = new PopoverModel();

        ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() &&
                HoverContent.ContentType.CHAT != s.getType()
                ? new TextItemModel(s.getContent()): new HrefItemModel(s.getContent(), s.getData());
        itemModel.addItemStyle("color","#768893");
        itemModel.addItemStyle("width","100%");

        PopoverRowModel rowModel = new PopoverRowModel();
        rowModel.addItem(itemModel);
        popoverModel.addRowItem(rowModel);
        return popoverModel;
    }

    /**
     * Returns null when there is no hover content. args[0], if given, is the match type; a missing
     * or null value compares unequal to ALARM and takes the general path below.
     */
    PopoverModel createCardPopover(DecisionFrontEndResult frontEndResult, String... args){
        List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
        if (hoverContent == null  || hoverContent.isEmpty()){
            return null;
        }
        PopoverModel popoverModel = new PopoverModel();
        String matchType = null;
        if (args != null && args.length > 0) {
            matchType = args[0];
        }
        if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
            // For alarm results, a gray title row goes first, and the rows of duplicate bills are
            // then added by alarmCountMsgHrefContent.
            HoverContent title = HoverContent.createTitle(
                    ResManager.loadKDString("疑似重复单据编号",
                            "IDISchemaResultDataConvert_0", "data-idi-core"));
            ItemModel itemModel = new TextItemModel(title.getContent());
            itemModel.addItemStyle("text-align", "left");
            PopoverRowModel rowModel = new PopoverRowModel();
            rowModel.addItem(itemModel);
            rowModel.addPopoverRowStyle("background-color", "#e5e5e5");
            popoverModel.addRowItem(rowModel);
            return alarmCountMsgHrefContent(popoverModel, hoverContent, frontEndResult.isTableStyle());
        }
        PopoverRowModel lastPopoverRowModel = null;
        int rowIndex = 0;
        for (List<HoverContent> row : hoverContent){
            PopoverRowModel rowModel = new PopoverRowModel();
            // In table style, the first row is shaded as a header and the remaining rows are
            // white; otherwise every row is white.
            rowModel.addPopoverRowStyle("background-color", frontEndResult.isTableStyle() && rowIndex == 0 ? "#F3F3F3" : "#ffffff");
            rowModel.addPopoverRowStyle("display", "flex");
            int i = 0;
            for (HoverContent s : row){
                ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() &&
                                HoverContent.ContentType.CHAT != s.getType()
                                ? new TextItemModel(s.getContent()): new HrefItemModel(s.getContent(), s.getData());
                // In table style, TITLE cells get a darker color and, except for the first cell, a
                // 1px left border that separates the columns.
                if (frontEndResult.isTableStyle() && HoverContent.ContentType.TITLE == s.getType()) {
                    itemModel.addItemStyle("color","#333333");
                    if (i > 0) {
                        itemModel.addItemStyle("border-left-color", "#cccccc");
                        itemModel.addItemStyle("border-left-style", "solid");
                        itemModel.addItemStyle("border-left-width", "1px");
                    }
                } else {
                    itemModel.addItemStyle("color","#1D1D1D");
                }
                itemModel.addItemStyle("flex-grow", "1");
                itemModel.addItemStyle("width", "138px");
                // Cell alignment goes by position: for three cells it is left, center, right. A
                // row with a single cell is left-aligned because the i == 0 test comes first.
                String align = "";
                if (i == 0){
                    align = "left";
                } else if (i == row.size() - 1){
                    align = "right";
                } else {
                    align = "center";
                }
                itemModel.addItemStyle("text-align", align);
                rowModel.addItem(itemModel);
                i++;
            }
            popoverModel.addRowItem(rowModel);
            lastPopoverRowModel = rowModel;
            rowIndex++;
        }
        if(lastPopoverRowModel==null){
        	return null;
        }
        return popoverModel;
    }

    /**
     * 最多展示前三行重复单据，并追加一行汇总链接，链接数据中携带全部单据id
     */
    PopoverModel alarmCountMsgHrefContent(PopoverModel popoverModel, List<List<HoverContent>> hoverContentList,
                                          boolean isTableStyle) {
        int size = hoverContentList.size();
        PopoverRowModel bottomPopoverRowModel = null;
        Map<String, Object> bottomData = null;
        boolean hasAddBottomRowModel = false;
        String bottomContent;
        // Both texts show the total row count; the leading dots mark that more than three rows
        // exist, so some are hidden.
        if (size > 3) {
            bottomContent = String.format(ResManager.loadKDString("...共%d张重复单据",
                    "IDISchemaResultPCDataConvert_20", "data-idi-core"), size);
        } else {
            bottomContent = String.format(ResManager.loadKDString("共%d张重复单据",
                    "IDISchemaResultPCDataConvert_19", "data-idi-core"), size);
        }
        // Ids are collected from every cell of every row, hidden rows included. Going through
        // Long.valueOf(String.valueOf(...)) turns a numeric value and its string form into the
        // same Long, so duplicates collapse.
        Set<Object> billIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            // A row is a bottom row if it is the last row or comes after the third. With 2 rows,
            // row 1 is the bottom row and is still drawn. With 5 rows, rows 0 to 2 are drawn, and
            // rows 3 and 4 only feed the summary.
            boolean isBottomRow = i == size - 1 || i > 2;
            PopoverRowModel currentRowModel = new PopoverRowModel();
            currentRowModel.addPopoverRowStyle("background-color", isTableStyle && i == 0 ? "#F3F3F3" : "#ffffff");
            currentRowModel.addPopoverRowStyle("display", "flex");
            if (isBottomRow && bottomPopoverRowModel == null) {
                bottomPopoverRowModel = new PopoverRowModel();
                bottomPopoverRowModel.addPopoverRowStyle("background-color", "#ffffff");
                bottomPopoverRowModel.addPopoverRowStyle("display", "flex");
            }
            List<HoverContent> hoverContents = hoverContentList.get(i);
            for (int rowIndex = 0; rowIndex < hoverContents.size(); rowIndex++) {
                ItemModel currentItemModel = null;
                HoverContent currentHoverContent = hoverContents.get(rowIndex);
                String currentContent = currentHoverContent.getContent();
                Map<String, Object> currentData = currentHoverContent.getData();
                billIdSet.add(Long.valueOf(String.valueOf(currentData.get("billId"))));
                if (isBottomRow) {
                    // A bottom row is drawn only when it is also among the first three rows, which
                    // means it is the last row of a list of at most three.
                    if (i == size - 1 && i < 3) {
                        currentItemModel = HoverContent.ContentType.HREF != currentHoverContent.getType() &&
                                HoverContent.ContentType.CHAT != currentHoverContent.getType()
                                ? new TextItemModel(currentContent) : new HrefItemModel(currentContent, currentData);
                        currentRowModel.addItem(currentItemModel);
                    }
                    // The summary link's data comes from the first cell of the first bottom row,
                    // taking that cell's entityNumber. The link is styled as that cell, with
                    // rowIndex 0, so it is left-aligned.
                    if (bottomData == null) {
                        bottomData = new HashMap<>(3);
                        bottomData.put("entityNumber", currentData.get("entityNumber"));
                        bottomData.put("action", "showBillList");
                        ItemModel bottomItemModel = new HrefItemModel(bottomContent, bottomData);
                        addItemModelStyle(bottomItemModel, currentHoverContent.getType(), isTableStyle, rowIndex, hoverContents.size());
                        if (bottomPopoverRowModel != null) {
                            bottomPopoverRowModel.addItem(bottomItemModel);
                        }
                    }
                } else {
                    currentItemModel = HoverContent.ContentType.HREF != currentHoverContent.getType() &&
                            HoverContent.ContentType.CHAT != currentHoverContent.getType()
                            ? new TextItemModel(currentContent) : new HrefItemModel(currentContent, currentData);
                    currentRowModel.addItem(currentItemModel);
                }
                if (currentItemModel != null) {
                    addItemModelStyle(currentItemModel, currentHoverContent.getType(), isTableStyle, rowIndex, hoverContents.size());
                }
            }
            // Only the first three rows are placed in the popover.
            if (i <= 2) {
                popoverModel.addRowItem(currentRowModel);
            }
            // The summary row is appended once, right after the first bottom row is processed, so
            // it always follows the visible rows.
            if (isBottomRow && !hasAddBottomRowModel && bottomPopoverRowModel != null) {
                hasAddBottomRowModel = true;
                popoverModel.addRowItem(bottomPopoverRowModel);
            }
        }
        if (bottomData != null) {
            // The ids are added only after the loop so that the set covers every row; they are
            // stored as a JSON array string.
            bottomData.put("billId", JSON.toJSONString(billIdSet));
        }
        return popoverModel;
    }

    /**
     * Applies the same styling rules as the inline loop in createCardPopover: TITLE cells in table
     * style get a darker color and a left border after the first cell, and alignment is left,
     * center or right by the cell's position within its row.
     */
    private void addItemModelStyle(ItemModel currentItemModel, HoverContent.ContentType contentType, boolean isTableStyle, int rowIndex, int hoverContentSize) {
        if (isTableStyle && HoverContent.ContentType.TITLE == contentType) {
            currentItemModel.addItemStyle("color","#333333");
            if (rowIndex > 0) {
                currentItemModel.addItemStyle("border-left-color", "#cccccc");
                currentItemModel.addItemStyle("border-left-style", "solid");
                currentItemModel.addItemStyle("border-left-width", "1px");
            }
        } else {
            currentItemModel.addItemStyle("color","#1D1D1D");
        }
        currentItemModel.addItemStyle("flex-grow", "1");
        currentItemModel.addItemStyle("width", "138px");
        String align;
        if (rowIndex == 0){
            align = "left";
        } else if (rowIndex == hoverContentSize - 1){
            align = "right";
        } else {
            align = "center";
        }
        currentItemModel.addItemStyle("text-align", align);
    }


    /**
     * Maps known schema status codes to localized messages; any other status returns defaultText
     * unchanged.
     */
    String getErrorSchemaText(String defaultText, String status) {
        String text = defaultText;
        switch (status) {
            case "empty":
                text = ResManager.loadKDString("未配置方案或被删除，请检查方案","IDISchemaResultPCDataConvert_1", "data-idi-core");
                break;
            case "disable":
                text = ResManager.loadKDString("方案被禁用，请检查方案", "IDISchemaResultPCDataConvert_2","data-idi-core");
                break;
            case "nostart":
                text = ResManager.loadKDString("当前单据不满足启动条件，请检查方案","IDISchemaResultPCDataConvert_3", "data-idi-core");
                break;
            case "nolicense":
                text = ResManager.loadKDString("请购买PRO_IDI许可分组","IDISchemaResultPCDataConvert_18", "data-idi-core");
                break;
            default:
                break;
        }
        return text;
    }
}
