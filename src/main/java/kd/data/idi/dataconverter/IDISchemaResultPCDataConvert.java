/*
 * Turns a rule-execution result and its Schema into a map of display models for the PC front end.
 * convertObject builds a header row from the score and the schema's grade bands, then one card per
 * area result. createCard routes each DecisionResult to a builder chosen by which payload it
 * carries: news, timeline table, invoice images, linked bills, courier carousel, bill flow,
 * statistics, financial-index table, attachments or a plain row. Rows that count toward compliance
 * are tallied in createTotalRow, which puts summary rows at the top of the card. Any exception
 * while building is logged and replaced by an error header and a no-data card, and several
 * protected hooks let subclasses restyle rows and icons.
 */
package kd.data.idi.dataconverter;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Company;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.NumericalUnitEnum;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.show.BillFlowModel;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.Carousel;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.LineCardModel;
import kd.data.idi.data.show.LineCardRowModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.StatisticModel;
import kd.data.idi.data.show.TableLineNodeModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.data.show.TimeLineFlag;
import kd.data.idi.data.show.TimeLineItemModel;
import kd.data.idi.data.show.URLItemModel;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 规则结果数据转换
 */
public class IDISchemaResultPCDataConvert extends IDISchemaResultDataConvert {

    //表头组件key
    protected static final String HEADER_LIST = "headerList";
    //卡片组件key
    protected static final String CARD_MODEL_LIST = "cardModelList";
    //状态key
    protected static final String STATUS = "status";
    //是否PC
    protected static final String IS_PC = "isPC";

    /**
     * Grade conditions are compared case-insensitively in createHeader. A 'morethan' item applies
     * once the score reaches its grade, and an 'other' item is kept as the fallback band.
     */
    protected static final String GRADE_MORETHAN = "morethan";
    protected static final String GRADE_OTHER = "other";
    /**
     * createTotalRow searches the icon name of each tallied row for these substrings. The icon
     * name comes from the inherited getIcon mapping of the row status, so the compliant and
     * exception counts depend on that mapping keeping these words in its file names.
     */
    protected static final String ICON_AGREE = "agree";
    protected static final String ICON_EXCEPTION = "exception";
    /**
     * Key for the expand flag. It is read from ParamFactory with true as the fallback argument and
     * returned next to status and isPC on every conversion.
     */
    protected static final String ISEXPEND = "isExpend";

    /**
     * On a 'success' status in any letter case, the map gets the score header and, when area
     * results exist, a card list; with no area results the cardModelList key is absent. Any other
     * status gives only an error header that carries the status. STATUS, isPC and isExpend are
     * added on every path, including after an exception. result must not be null, because its
     * status is also read outside the try block.
     */
    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            if ("success".equalsIgnoreCase(result.getStatus())) {
                List<CardRowModel> cardRowModelList = createHeader(schema, result);
                resultMap.put(HEADER_LIST, cardRowModelList);
                if (result.getAreaResults() != null && !result.getAreaResults().isEmpty()) {
                    // The list is sized to the area count and stored in the map before the loop,
                    // so the cards added below are the ones the caller receives.
                    List<CardModel> cardModelList = new ArrayList<>(result.getAreaResults().size());
                    resultMap.put(CARD_MODEL_LIST, cardModelList);
                    // Card numbering starts at 1, so the first card is odd and gets the #32AA70
                    // top border and the second gets #A9BEFF, alternating from there.
                    int i = 1;
                    for (AreaResult areaResult : result.getAreaResults()) {
                        cardModelList.add(createCard(i++, areaResult));
                    }
                }
            } else {
                // The localized message and the raw status are merged by the inherited
                // getErrorSchemaText. This path adds no card list, so the front end shows only the
                // header.
                String text = getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core"), result.getStatus());
                List<CardRowModel> cardRowModelList = createErrorHead(text);
                resultMap.put(HEADER_LIST, cardRowModelList);
            }
        } catch (Exception ex) {
            // Any failure in a builder ends here. Putting HEADER_LIST and CARD_MODEL_LIST again
            // replaces whatever partial header or card list was already in the map, so the caller
            // never receives half-built cards.
            SchemaExecutorLogger.bizError(ex);
            //错误
            resultMap.put(HEADER_LIST, createErrorHead(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core")));
            resultMap.put(CARD_MODEL_LIST, createErrorCard());
        }
        resultMap.put(STATUS, result.getStatus());
        //PC
        resultMap.put(IS_PC, Boolean.TRUE);
        resultMap.put(ISEXPEND, ParamFactory.getBoolean(ISEXPEND, true));
        return resultMap;
    }

    /**
     * 错误时的表头组件
     *
     * @param warnText 错误信息
     * @return 表头组件
     */
    private List<CardRowModel> createErrorHead(String warnText) {
        List<CardRowModel> list = new ArrayList<>();
        CardRowModel row = new CardRowModel();

        List<ItemModel> mainDesc = new ArrayList<>();
        ItemModel rowItemModel1 = new TextItemModel(warnText);
        rowItemModel1.addItemStyle("font-size", "14px");
        rowItemModel1.addItemStyle("color", "#666666");
        mainDesc.add(rowItemModel1);
        row.setMainDesc(mainDesc);
        // Zero row padding keeps the single 14px #666666 message flush, like the score header that
        // createHeader builds.
        row.addRowStyle("padding", "0px");
        list.add(row);
        return list;
    }

    /**
     * 错误时的主体组件
     *
     * @return 卡片组件
     */
    private List<CardModel> createErrorCard() {
        // Builds one borderless card, 300px high, holding a single row with the nodata.png icon
        // centred at 120px by 120px. The returned list always has exactly one element.
        CardModel cardModel = new CardModel();
        List<CardModel> list = new ArrayList<>();
        list.add(cardModel);
        List<CardRowModel> rowList = new ArrayList<>();
        CardRowModel firstRow = new CardRowModel();
        List<ItemModel> items = new ArrayList<>();
        IconItemModel icon = new IconItemModel("nodata.png");
        icon.addItemStyle("width", "120px");
        icon.addImageStyle("width", "120px");
        icon.addImageStyle("height", "120px");
        items.add(icon);
        firstRow.setMainDesc(items);
        firstRow.addMainStyle("justify-content", "center");
        rowList.add(firstRow);
        cardModel.setEntity(rowList);
        cardModel.addCardStyle("height", "300px");
        cardModel.addCardStyle("border", "none");
        return list;
    }


    /**
     * 实例化表头组件(文档内容)
     *
     * @param schema 规则
     * @param result 规则执行结果
     */
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult result) {
        //获取模型的分数
        List<GradeItem> gradeList = schema.getGrade();
        // Grade items are scanned in list order. The first 'morethan' item whose grade the score
        // reaches wins and stops the scan, and only the first 'other' item is kept as the
        // fallback. Example: [morethan 90, morethan 60, other] with score 75 skips 90 and matches
        // 60, while score 40 matches neither and takes 'other'. List order therefore decides which
        // band wins when thresholds overlap; a null grade list leaves both candidates null.
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        if (gradeList != null) {
            for (GradeItem item : gradeList) {
                if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {
                    if (result.getScore() >= item.getGrade()) {
                        matchItem = item;
                        break;
                    }
                } else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition()) && defaultMatchItem == null) {
                    defaultMatchItem = item;
                }
            }
        }
        if (matchItem == null) {
            matchItem = defaultMatchItem;
        }
        // With neither a match nor a fallback, a synthetic item supplies #333333 and the default
        // prompt, so the getters below never see a null item.
        if (matchItem == null) {
            matchItem = new GradeItem();
            matchItem.setShowColor("#333333");
            matchItem.setShowScript(defaultHeadertxt());
        }

        List<CardRowModel> list = new ArrayList<>();
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> mainList = new ArrayList<>();
        // The header text depends on the score. A score of 0 or more shows a score item plus the
        // matched grade's script; exactly -1 keeps the default prompt with no score item; anything
        // below -1 shows a loading message instead.
        String showText = defaultHeadertxt();
        if (result.getScore() >= 0) {
            // The localized pattern is formatted with %d, so the score must be an integral value.
            // Its colour goes through the inherited getColor with the matched grade's showColor.
            ItemModel rowItemModel1 = new TextItemModel(String.format(ResManager.loadKDString("%d分", "IDISchemaResultPCDataConvert_16", "data-idi-core"), result.getScore()));
            mainList.add(rowItemModel1);
            rowItemModel1.addItemStyle("color", getColor(matchItem.getShowColor()));
            rowItemModel1.addItemStyle("font-size", "14px");
            rowItemModel1.addItemStyle("margin-right", "6px");
            // The minimum width grows with the number of digits so score labels line up: 100 gets
            // 39px, 10 to 99 gets 31px, and 0 to 9 gets 23px. Any score above 100 also falls into
            // the 31px branch.
            if (result.getScore() == 100) {
                rowItemModel1.addItemStyle("min-width", "39px");
            } else if (result.getScore() > 9) {
                rowItemModel1.addItemStyle("min-width", "31px");
            } else {
                rowItemModel1.addItemStyle("min-width", "23px");
            }
            showText = matchItem.getShowScript();
        } else if (result.getScore() < -1) {
            showText = ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core");
        }
        ItemModel rowItemModel2 = new TextItemModel(showText);
        rowItemModel2.addItemStyle("color", "#333333");
        rowItemModel2.addItemStyle("font-size", "14px");

        // Normal white-space on both the row and the text lets a long grade script wrap inside the
        // 192px maximum width set below.
        cardRowModel.addMainStyle("white-space", "normal");
        rowItemModel2.addItemStyle("white-space", "normal");

        mainList.add(rowItemModel2);
        cardRowModel.setMainDesc(mainList);
        cardRowModel.addMainStyle("max-width", "192px");
        cardRowModel.addRowStyle("padding", "0px");

        list.add(cardRowModel);


        return list;
    }

    /**
     * Protected so subclasses can supply another prompt. The text serves both the synthetic grade
     * item and the case of a score of exactly -1.
     */
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("请查阅以下洞察内容", "IDISchemaResultPCDataConvert_9", "data-idi-core");
    }

    /**
     * 实例化卡片组件
     *
     * @param i            第几个卡片（奇偶决定顶部边框颜色）
     * @param areaResult   规则执行结果
     * @return 卡片组件
     */
    protected CardModel createCard(int i, AreaResult areaResult) {
        Area area = areaResult.getArea();
        List<DecisionResult> decisionResults = areaResult.getDecisionResults();
        // A null decision list is treated as empty. The card then carries only its id, title and
        // border styles, and createTotalRow adds nothing.
        if (decisionResults == null) {
            decisionResults = new ArrayList<>();
        }
        CardModel cardModel = new CardModel();
        // The area must be non-null; its primary key becomes the card id that the front end uses
        // to tell the cards apart.
        cardModel.setId(area.getPk());
        cardModel.setTitle(area.getTitle());
        String borderTopColor;
        if (i % 2 == 0) {
            borderTopColor = "#A9BEFF";
        } else {
            borderTopColor = "#32AA70";
        }
        cardModel.addCardStyle("border-top-color", borderTopColor);
        cardModel.addCardStyle("border-top-width", "2px");
        // The whole decision list is serialized to JSON and logged at info level once per card.
        SchemaExecutorLogger.info(String.format("createCard areaResult : %s", JSON.toJSONString(decisionResults)));
        // statisticsList holds only the rows that createTotalRow tallies. Invoice, linked-bill,
        // attachment and plain rows go into both lists. News and timeline rows are only shown, and
        // carousel, bill-flow, statistic and fasindex output is set on the card model instead of
        // being added as rows.
        List<CardRowModel> statisticsList = new ArrayList<>();
        List<CardRowModel> cardRowModelList = new ArrayList<>();
        // Each result goes to the first non-null payload in this fixed order, so a result carrying
        // several payloads is shown only as the first. Only the news and timeline branches set the
        // card name, and if a card has both, the last one seen decides the name.
        for (DecisionResult result : decisionResults) {
            if (result.getNewsResult() != null) {
                cardModel.setName("news");
                cardRowModelList.addAll(createNewsData(result.getNewsResult(), result.getDecision().getNews()));
            } else if (result.getTableDataResult() != null) {
                cardModel.setName("timeline");
                cardRowModelList.addAll(createTableData(result.getTableDataResult()));
            } else if (result.getInvoiceImageRuleResults() != null && !result.getInvoiceImageRuleResults().isEmpty()) {
                cardModel.setButtonTitle(ResManager.loadKDString("查看票据影像", "IDISchemaResultPCDataConvert_17", "data-idi-core"));
                cardModel.setButtonData(IDIJSONUtils.toJsonString(result.getInvoiceImageResults()));
                List<CardRowModel> rowModelList = createInvoiceCard(result);
                cardRowModelList.addAll(rowModelList);
                statisticsList.addAll(rowModelList);
            } else if (result.getLinkUpBillResults() != null) {
                // Linked-bill rows pass null as the exclusion set, so every linked bill becomes a
                // row and is counted.
                createCardRowByLinkupBillResult(result.getLinkUpBillResults(), cardRowModelList, statisticsList, null);
            } else if (result.getCourierDataResult() != null) {
                cardModel.setCarousel(createCarousel(result.getCourierDataResult()));
            } else if (result.getBillFlowResult() != null) {
                cardModel.setBillFlowModel(createBillFlow(result.getBillFlowResult(), result));
            } else if (result.getStatisticsResult() != null) {
                cardModel.addStatisticModel(createStatistic(result.getStatisticsResult(), result));
            } else if (result.getFasindexResult() != null) {
                cardModel.addFasindexModel(createFasindex(result.getFasindexResult(), result));
            } else if (result.getAttachmentResults() != null) {
                //不二次展示ERROR提示
                Set<LinkUpBillResult> notShow = new HashSet<>(3);
                // Attachment results are checked against the decision's exception tips first.
                // Those whose tips hide errors are put in the set and then skipped when the rows
                // are built.
                addNotShowErrorTipsOfResult(result, notShow);
                createCardRowByLinkupBillResult(result.getAttachmentResults(), cardRowModelList, statisticsList, notShow);
            } else {
                // Plain results go through the same exception-tip filter. A filtered result adds
                // neither a visible row nor a tally.
                if (!needExcludeNotShowErrorTips(result)) {
                    CardRowModel resultRow = createCardRow(result);
                    cardRowModelList.add(resultRow);
                    statisticsList.add(resultRow);
                }
            }
        }
        // Totals are computed only after every row exists, because the summary rows are inserted
        // at the head of the visible list.
        createTotalRow(cardRowModelList, statisticsList);
        cardModel.setEntity(cardRowModelList);
        return cardModel;
    }

    /**
     * Adds one row per bill to both the visible list and the tally list, skipping members of
     * notShow; notShow may be null. Membership uses LinkUpBillResult equality. The attachment
     * caller fills the set with the same instances it then passes here.
     */
    private void createCardRowByLinkupBillResult(List<LinkUpBillResult> linkUpBillResultList, List<CardRowModel> cardRowModelList, List<CardRowModel> statisticsList, Set<LinkUpBillResult> notShow) {
        for (LinkUpBillResult billResult : linkUpBillResultList) {
            if (null != notShow && notShow.contains(billResult)) {
                continue;
            }
            CardRowModel resultRow = createCardRow(billResult);
            cardRowModelList.add(resultRow);
            statisticsList.add(resultRow);
        }
    }

    /**
     * Builds the financial-index table: each card data entry becomes a row with a formatted value,
     * the value type alias and its dimension pairs. Rows with a value keep their input order and
     * come before rows with a null value, which keep their own order. The decision's fasindex
     * config, the card data list and every dimension list must be non-null.
     */
    private FasindexModel createFasindex(FasindexResult fasindexResult, DecisionResult result) {
        FasindexModel fasindexModel = new FasindexModel();
        fasindexModel.setTitle(fasindexResult.getTitle());
        List<FasindexResult.FasindexCardDataResult> fasindexCardDataResultList = fasindexResult.getCardData();
        List<FasindexTableDataModel> fasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());
        FasindexConfig fc = result.getDecision().getFasindexConfig();

        // Precision is capped at 10 before scaling. Lower values, including negatives, pass
        // through unchanged to calUnitScale.
        int precision = fc.getPrecision();//精度
        precision = precision >= 10 ? 10 : precision;
        NumericalUnitEnum numericalUnitEnum = fc.getNumericalUnit();
        List<FasindexTableDataModel> nullFasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());
        for (FasindexResult.FasindexCardDataResult cardDataResult : fasindexCardDataResultList) {
            FasindexTableDataModel fasindexTableDataModel = new FasindexTableDataModel();
            String valueTypeAlias = cardDataResult.getValueType().getAlias();
            // Value types C_03 and C_01 always render with the PERCENTAGE unit. Every other type
            // uses the configured unit, or NumericalUnitEnum.NULL when none is configured.
            NumericalUnitEnum processEnum = (cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_03 || cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_01) ? NumericalUnitEnum.PERCENTAGE :
                    ((numericalUnitEnum == null) ? NumericalUnitEnum.NULL : numericalUnitEnum);

            Object value = cardDataResult.getValue();
            String valueTxt = null;
            if (value != null) {
                // The value goes through String.valueOf so any numeric object keeps its textual
                // digits. A string form that is not numeric makes the BigDecimal constructor throw
                // NumberFormatException, which the handler in convertObject turns into the error
                // view.
                BigDecimal castValue = new BigDecimal(String.valueOf(value));
                Object processValue;
                // compareTo ignores scale, so 0.00 also counts as zero. It is shown as plain 0
                // without unit scaling, but the unit name is still appended after it.
                if (BigDecimal.ZERO.compareTo(castValue) == 0) {
                    processValue = BigDecimal.ZERO;
                } else {
                    processValue = processEnum.calUnitScale(castValue, precision);
                }
                valueTxt = processValue + processEnum.getName();
                // Only rows with a value join the main list here; null-valued rows are set aside
                // and appended after the loop. Both kinds are filled in below, and a null row's
                // value text stays null.
                fasindexTableDataModelList.add(fasindexTableDataModel);
            } else {
                nullFasindexTableDataModelList.add(fasindexTableDataModel);
            }

            fasindexTableDataModel.setValue(valueTxt);
            fasindexTableDataModel.setValueType(valueTypeAlias);
            List<FasindexResult.FasindexRow> pairList = cardDataResult.getDimension();
            List<DimensionModel> dimensionModelList = new ArrayList<>(pairList.size());
            for (FasindexResult.FasindexRow row : pairList) {
                DimensionModel dm = new DimensionModel();
                // Keys and values are converted with String.valueOf, so a null dimension or value
                // appears as the text null.
                dm.setKey(String.valueOf(row.displayDimension));
                dm.setValue(String.valueOf(row.value));
                dimensionModelList.add(dm);
            }
            fasindexTableDataModel.setDimension(dimensionModelList);
        }
        fasindexTableDataModelList.addAll(nullFasindexTableDataModelList);
        fasindexModel.setTableData(fasindexTableDataModelList);
        return fasindexModel;
    }

    /**
     * The title is the decision name. In non-head mode a non-empty table is passed through
     * unchanged with its title list. In head mode the first column acts as a row header that is
     * removed, and a single row is reshaped into label/value pairs. A null or empty table leaves a
     * model with only its title.
     */
    private StatisticModel createStatistic(StatisticsResult statisticsResult, DecisionResult result) {
        StatisticModel sm = new StatisticModel();
        sm.setTitle(result.getDecision().getName());
        if (!statisticsResult.isHeadMode()) {
            //展示表格
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table != null && !table.isEmpty()) {
                sm.setTable(true);
                sm.setHeadList(statisticsResult.getTitleList());
                sm.setTableData(statisticsResult.getDataTable());
            }
        } else {
            //纵向多行表格，纵向表格只显示一行时当作普通数据处理
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table != null && !table.isEmpty()) {
                // Example: titles [A,B,C] and rows [[x,1,2],[y,3,4]] give head list [B,C] and data
                // [[1,2],[3,4]]. subList returns views backed by the original lists, so no values
                // are copied.
                if (table.size() > 1) {
                    sm.setTable(true);
                    List<String> oldTitleList = statisticsResult.getTitleList();
                    List<String> titleList = oldTitleList.subList(1, oldTitleList.size());
                    List<List<Object>> tableDataList = new ArrayList<>(table.size());
                    for (int i = 0; i < table.size(); i++) {
                        List<Object> rowDataList = table.get(i);
                        tableDataList.add(rowDataList.subList(1, rowDataList.size()));
                    }
                    sm.setHeadList(titleList);
                    sm.setTableData(tableDataList);
                } else {
                    // Example: the single row [x,1,2] with titles [A,B,C] becomes the non-table
                    // pairs [[B,1],[C,2]]. Index 0 is skipped, and the title list must be at least
                    // as long as the row.
                    List<Object> rowDataList = table.get(0);
                    List<String> oldTitleList = statisticsResult.getTitleList();
                    List<List<Object>> tableDataList = new ArrayList<>(rowDataList.size());
                    sm.setTable(false);
                    sm.setTableData(tableDataList);
                    for (int i = 1; i < rowDataList.size(); i++) {
                        List<Object> newRowDataList = new ArrayList<>(2);
                        newRowDataList.add(oldTitleList.get(i));
                        newRowDataList.add(rowDataList.get(i));
                        tableDataList.add(newRowDataList);
                    }
                }
            }
        }
        return sm;
    }

    /**
     * Adds a title row only when the decision name is non-empty. A null or empty node list leaves
     * the model without nodes, because createTableLine is not called.
     */
    private BillFlowModel createBillFlow(BillFlowResult billFlowResult, DecisionResult result) {
        BillFlowModel billFlowModel = new BillFlowModel();
        String title = result.getDecision().getName();
        if (!StringUtils.isEmpty(title)) {
            CardRowModel titleRow = new CardRowModel();
            List<ItemModel> itemList = new ArrayList<>();
            TextItemModel titleModel = new TextItemModel(result.getDecision().getName());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            itemList.add(titleModel);
            titleRow.setMainDesc(itemList);
            titleRow.addMainStyle("width", "80%");
            titleRow.addMainStyle("margin-bottom", "4px");
            billFlowModel.setTitle(titleRow);
        }
        List<TableLineNode> list = billFlowResult.getNodeList();
        if (list != null && !list.isEmpty()) {
            // The false flag gives row labels 40% width, the in-card layout, rather than the 90%
            // used inside popovers.
            List<TableLineNodeModel> modelList = createTableLine(list, false);
            billFlowModel.setTableLineNodeList(modelList);
        }
        return billFlowModel;
    }

    /**
     * Counts tallied rows by the icon name of the first main item. Names containing 'agree' are
     * compliant, names containing 'exception' are errors and get a fixed 16px image, and any other
     * name counts as neither. Every tallied row needs a non-empty main list whose first item is an
     * IconItemModel, or the cast throws.
     */
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {
        int successCount = 0;
        int errorCount = 0;
        for (CardRowModel cardRowModel : statisticCardRowModelList) {
            List<ItemModel> itemList = cardRowModel.getMainDesc();
            ItemModel item = itemList.get(0);
            String iconName = ((IconItemModel) item).getIconName();
            if (iconName.contains(ICON_AGREE)) {
                successCount++;
            } else if (iconName.contains(ICON_EXCEPTION)) {
                IconItemModel iconItemModel = (IconItemModel) item;
                iconItemModel.addImageStyle("width", "16px");//恒定宽度
                iconItemModel.addImageStyle("height", "16px");//恒定高度
                errorCount++;
            }
        }
        // A summary row appears only when there is more than one item of a kind: an error count of
        // 1 adds nothing, while 3 adds a row reporting 3 undetected items. The error summary is
        // inserted at index 0 first and the success summary then also at index 0, so when both
        // exist the success row sits above the error row.
        if (errorCount > 1) {
            DecisionResult errorResult = new DecisionResult();
            errorResult.setShowText(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultPCDataConvert_5", "data-idi-core"), errorCount));
            // The statuses 'none' and 'green' pass through createCardRow to getIcon to pick the
            // summary icon. The synthetic result has no decision, which works only because its
            // show text is non-empty and it has no front-end result.
            errorResult.setStatus("none");
            CardRowModel errorCardRow = createCardRow(errorResult);
            errorCardRow.addRowStyle("background", " #fff");
            List<ItemModel> itemList = errorCardRow.getMainDesc();
            ItemModel item = itemList.get(0);
            IconItemModel iconItemModel = (IconItemModel) item;
            iconItemModel.addImageStyle("width", "16px");//恒定宽度
            iconItemModel.addImageStyle("height", "16px");//恒定高度
            cardRowModelList.add(0, errorCardRow);
        }
        if (successCount > 1) {
            DecisionResult successResult = new DecisionResult();
            successResult.setShowText(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultPCDataConvert_4", "data-idi-core"), successCount));
            successResult.setStatus("green");
            CardRowModel successCardRow = createCardRow(successResult);
            successCardRow.addRowStyle("background", " #fff");
            cardRowModelList.add(0, successCardRow);
        }
    }

    /**
     * Produces an optional company row followed by one row per news item. Only the first company
     * is shown. Its name opens a popover with one line per configured business catalog: the
     * catalog caption and the value of the matching Company field.
     */
    private List<CardRowModel> createNewsData(NewsResult newsResult, NewsConfig newsConfig) {
        List<CardRowModel> rtn = new ArrayList<>();
        List<Company> companyList = newsResult.getCompanyList();
        if (companyList != null && !companyList.isEmpty()) {
            Company company = companyList.get(0);
            if (company != null) {
                CardRowModel cardRowModel = new CardRowModel();
                List<ItemModel> itemList = new ArrayList<>();
                ItemModel textItemModel = new TextItemModel(company.getCompanyName());
                textItemModel.addItemStyle("color", "#4570D3");
                itemList.add(textItemModel);
                DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

                // newsConfig must be non-null; a null or empty catalog list still builds the
                // popover, just with no lines.
                List<String> newsCatalogs = newsConfig.getBusinessCatalogs();
                if (newsCatalogs != null && !newsCatalogs.isEmpty()) {
                    for (String catalogs : newsCatalogs) {
                        // Each keyword maps through BusinessCatalogs to a caption and to a Company
                        // field name. That field is read by reflection, private fields included,
                        // and must hold a String because the value is cast.
                        BusinessCatalogs businessCatalogs = BusinessCatalogs.convertFromKeyWord(catalogs);
                        String value = null;
                        try {
                            Object val = FieldUtils.readDeclaredField(company, BusinessCatalogs.newsCatalogChange(catalogs), true);
                            if (val != null) {
                                value = (String) val;
                            }
                        } catch (IllegalAccessException e) {
                            // An inaccessible field is logged under its keyword, and the catalog
                            // line still appears with a null value.
                            SchemaExecutorLogger.error(catalogs, e);
                        }
                        frontEndResult.addHoverContent(HoverContent.createText(businessCatalogs.getCaption()), HoverContent.createText(value));
                    }
                }
                PopoverModel popover = createCardPopover(frontEndResult);
                textItemModel.addItemStyle("cursor", "pointer");
                textItemModel.addItemStyle("color", "#5582F3");
                textItemModel.setPopover(popover);

                cardRowModel.setMainDesc(itemList);
                cardRowModel.addMainStyle("width", "80%");
                rtn.add(cardRowModel);
            }
        }

        List<News> newsList = newsResult.getNewsList();
        if (newsList != null && !newsList.isEmpty()) {
            for (News news : newsList) {
                CardRowModel cardRowModel = new CardRowModel();

                ItemModel main = new URLItemModel(news.getTitle(), news.getNewsUrl());
                main.addItemStyle("color", "#666");
                main.addItemStyle("font-size", "12px");
                List<ItemModel> mainList = new ArrayList<>();
                mainList.add(main);

                List<ItemModel> secondList = new ArrayList<>(3);
                // The source and publish time are joined by a separate ' · ' text item. Together
                // they form the gray 10px second line under the title link, and the column
                // direction stacks the two lines.
                for (String s : new String[]{news.getNewsSource(), " · ", news.getPublishTime()}) {
                    ItemModel rowItemModel = new TextItemModel(s);
                    secondList.add(rowItemModel);
                }

                cardRowModel.addRowStyle("flex-direction", "column");
                cardRowModel.addRowStyle("align-items", "flex-start");
                cardRowModel.setMainDesc(mainList);
                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("color", "#A4A8AB");
                cardRowModel.addSecondStyle("font-size", "10px");
                cardRowModel.addSecondStyle("line-height", "16px");
                cardRowModel.addSecondStyle("margin-top", "4px");

                rtn.add(cardRowModel);
            }
        }
        return rtn;
    }

    /**
     * The first row holds the table title. Each data row then becomes a timeline entry built from
     * its first cell, with a hidden remark icon and the second cell right-aligned. getPopover must
     * have at least as many entries as getData, and every data row needs at least two cells.
     */
    private List<CardRowModel> createTableData(TableDataResult tableDataResult) {
        List<CardRowModel> rtn = new ArrayList<>(10);
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> itemList = new ArrayList<>();
        itemList.add(new TextItemModel(tableDataResult.getTitle()));
        cardRowModel.setMainDesc(itemList);
        cardRowModel.addMainStyle("width", "50%");
        rtn.add(cardRowModel);
        List<List<HoverContent>> tableList = tableDataResult.getData();
        if (tableList == null || tableList.isEmpty()) {
            return rtn;
        }
        int len = tableList.size();
        for (int i = 0; i < len; i++) {
            List<HoverContent> row = tableDataResult.getData().get(i);
            HoverContent popover = tableDataResult.getPopover().get(i);
            cardRowModel = new CardRowModel();
            List<ItemModel> itemList1 = new ArrayList<>();
            //timeline
            TimeLineItemModel timeLineModel = new TimeLineItemModel(row.get(0).getContent());
            timeLineModel.setId(i);
            // The first entry is flagged First and the last Lastest. With a single row only First
            // is set, because the i == 0 branch is checked first.
            if (i == 0) {
                timeLineModel.setFlag(TimeLineFlag.First);
            } else if (i == (len - 1)) {
                timeLineModel.setFlag(TimeLineFlag.Lastest);
            }
            itemList1.add(timeLineModel);
            IconItemModel iconModel = new IconItemModel("remark_hover.png");
            // setItemStyle replaces the icon's style map with one where the icon is hidden and
            // offset by 20px. The pointer cursor and popover are added only when the popover
            // content is non-empty.
            iconModel.setItemStyle(new HashMap<String, String>() {{
                put("visibility", "hidden");
                put("margin-left", "20px");
            }});
            itemList1.add(iconModel);
            if (popover != null && StringUtils.isNotEmpty(popover.getContent())) {
                iconModel.addItemStyle("cursor", "pointer");
                iconModel.setPopover(createCardPopover(popover));
            }
            // The subclass hook runs after the default styling, so an override can change
            // visibility or spacing last.
            tableDataIconStyleChange(iconModel);

            cardRowModel.setMainDesc(itemList1);
            cardRowModel.addMainStyle("width", "60%");
            List<ItemModel> itemList2 = new ArrayList<>();

            HoverContent rightHoverContent = row.get(1);
            // HREF and CHAT cells become link items that carry the cell's data map; every other
            // type is plain text. HrefItemModel is used where a TextItemModel is declared.
            TextItemModel textItemModel = (HoverContent.ContentType.HREF != rightHoverContent.getType() && HoverContent.ContentType.CHAT != rightHoverContent.getType()) ? new TextItemModel(rightHoverContent.getContent()) : new HrefItemModel(rightHoverContent.getContent(), rightHoverContent.getData());
            itemList2.add(textItemModel);

            cardRowModel.setSecondDesc(itemList2);
            cardRowModel.addSecondStyle("width", "36%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
            rtn.add(cardRowModel);
        }

        return rtn;
    }

    /**
     * Empty by default. It is called for each timeline remark icon after its own styles and
     * popover are set.
     */
    protected void tableDataIconStyleChange(IconItemModel iconModel) {

    }

    /**
     * Builds one row per non-null invoice rule result: a status icon, the rule text and, when
     * details exist, a data icon whose popover holds a table. Failing invoices are first grouped
     * by rule number so each rule row can list the invoices that failed it. An invoice that fails
     * two rules appears under both.
     */
    private List<CardRowModel> createInvoiceCard(DecisionResult decisionResult) {
        List<CardRowModel> rtn = new ArrayList<>(decisionResult.getInvoiceImageRuleResults().size());

        List<InvoiceImageResult> invoiceResultList = decisionResult.getInvoiceImageResults();
        //处理直接显示表格的数据结构
        Map<String, List<InvoiceImageResult>> invoiceResultMap = new HashMap<>();
        // getInvoiceImageResults and every invoice's rule list must be non-null. Passing rule
        // results are ignored during grouping.
        for (InvoiceImageResult invoiceResult : invoiceResultList) {
            List<InvoiceImageRuleResult> ruleResults = invoiceResult.getRuleResults();
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                if (!ruleResult.isPass()) {
                    String ruleNo = ruleResult.getRuleNo();
                    List<InvoiceImageResult> list = invoiceResultMap.computeIfAbsent(ruleNo, k -> new ArrayList<>());
                    list.add(invoiceResult);
                }
            }
        }
        for (InvoiceImageRuleResult ruleResult : decisionResult.getInvoiceImageRuleResults()) {
            if (ruleResult == null) {
                continue;
            }
            CardRowModel cardRowModel = new CardRowModel();
            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            List<ItemModel> mainList = new ArrayList<>();
            IconItemModel iconItemModel = new IconItemModel("block.png");
            mainList.add(iconItemModel);
            String showText = ruleResult.getText();
            String status = ruleResult.getStatus();
            if (!StringUtils.isEmpty(status)) {
                iconItemModel.setIconName(getIcon(status));
            }
            mainList.add(new TextItemModel(showText));
            cardRowModel.setMainDesc(mainList);
            cardRowModel.addMainStyle("width", "91%");
            List<List<HoverContent>> hoverContent = new ArrayList<>();

            //A009不显示表格
            if (!"A009".equalsIgnoreCase(ruleResult.getRuleNo())) {
                List<HoverContent> title = new ArrayList<>();
                // A003 has three leading title columns and other rules two, and invoice number is
                // added after them. The title size is therefore 4 for A003 and 3 otherwise, and
                // the duplicate-row logic below relies on that size.
                if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
                    title.add(HoverContent.createTitle(ResManager.loadKDString("本单页码", "IDISchemaResultPCDataConvert_14", "data-idi-core")));
                    title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像页码", "IDISchemaResultPCDataConvert_12", "data-idi-core")));
                    title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像编码", "IDISchemaResultPCDataConvert_13", "data-idi-core")));
                } else {
                    title.add(HoverContent.createTitle(ResManager.loadKDString("影像页码", "IDISchemaResultPCDataConvert_6", "data-idi-core")));
                    title.add(HoverContent.createTitle(ResManager.loadKDString("影像编码", "IDISchemaResultPCDataConvert_8", "data-idi-core")));
                }
                title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core")));
                hoverContent.add(title);

                List<InvoiceImageResult> list = invoiceResultMap.get(ruleResult.getRuleNo());
                if (list != null && !list.isEmpty()) {
                    Map<Long, List<String>> continuousListMap = new HashMap<>(8);
                    for (InvoiceImageResult invoiceResult : list) {
                        if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
                            List<List<String>> duplicatedList = invoiceResult.getDuplicatedList();
                            if (duplicatedList != null) {
                                for (List<String> rowList : duplicatedList) {
                                    if (rowList != null) {

                                        List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());
                                        rowHoverContentList.add(HoverContent.createText(invoiceResult.getImagePage()));
                                        // Each A003 duplicate row starts with the invoice's own
                                        // image page. When a row has exactly as many cells as
                                        // there are title columns, the cell at title.size() - 2
                                        // and the next one merge into a single view-invoice link.
                                        // Example: title size 4 and row [a,b,c,d] give page, a, b,
                                        // link(c,d) — four cells under four titles. Rows of any
                                        // other length are copied as plain text after the page.
                                        boolean lastNoProcess = (rowList.size() == title.size());
                                        for (int index = 0; index < rowList.size(); index++) {
                                            String s = rowList.get(index);
                                            if (index == (title.size() - 2) && lastNoProcess) {
                                                rowHoverContentList.add(HoverContent.createViewInvoice(s, rowList.get(index + 1)));
                                                index++;
                                            } else {
                                                rowHoverContentList.add(HoverContent.createText(s));
                                            }
                                        }

                                        hoverContent.add(rowHoverContentList);
                                    }
                                }
                            }
                        } else if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                            // A011 rows are gathered across invoices by key here and sorted and
                            // rendered once after the loop.
                            continuousListMap.putAll(invoiceResult.getContinuousListMap());
                        } else {
                            // Any other failing rule gets one row per invoice: image page, image
                            // number and invoice number, matching the three titles.
                            List<HoverContent> row = new ArrayList<>();
                            row.add(HoverContent.createText(invoiceResult.getImagePage()));
                            row.add(HoverContent.createText(invoiceResult.getImageNo()));
                            row.add(HoverContent.createText(invoiceResult.getInvoiceNo()));
                            hoverContent.add(row);
                        }
                    }
                    if (!continuousListMap.isEmpty()) {
                        List<List<String>> continuousList = new ArrayList<>(continuousListMap.values());
                        // A011 rows are sorted ascending by their third entry, parsed as a long,
                        // so index 2 of every row must hold a numeric string. Merging by key
                        // means a later invoice replaces an earlier one with the same key.
                        continuousList.sort((v1, v2) -> Long.compare(Long.parseLong(v1.get(2)), Long.parseLong(v2.get(2))));
                        for (List<String> rowList : continuousList) {
                            if (rowList != null) {
                                List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());
                                for (String s : rowList) {
                                    rowHoverContentList.add(HoverContent.createText(s));
                                }
                                hoverContent.add(rowHoverContentList);
                            }
                        }
                    }
                }
                // Table style is set for every rule except A009, even when only the title row
                // exists. The popover still needs more than one entry to appear.
                frontEndResult.setTableStyle(true);
            }

            // Only for rule A010 with status 'none' and a non-empty failure map, the table built
            // so far is replaced by a new one with failure reason, image code and invoice number.
            if ("none".equalsIgnoreCase(status) && "A010".equalsIgnoreCase(ruleResult.getRuleNo())) {
                Map<String, List<InvoiceFailureEntity>> invoiceFailureMap = decisionResult.getFailureInvoiceMap();
                if (invoiceFailureMap != null && !invoiceFailureMap.isEmpty()) {
                    hoverContent = addFailureInvoiceHoverContent(hoverContent, invoiceFailureMap);
                    frontEndResult.setTableStyle(true);
                }
            }

            if (ruleResult.getFullAmounts() != null) {//展示金额变化表格
                // Index 0 holds the invoice total and index 1 the source bill amount, so the array
                // needs at least two entries. These two label/value rows are appended after any
                // table rows and switch the popover to non-table style.
                String[] amounts = ruleResult.getFullAmounts();
                int invoiceAmount = 0;
                int billAmount = 1;
                List<HoverContent> invoiceRow = new ArrayList<>();
                invoiceRow.add(HoverContent.createText(ResManager.loadKDString("发票总金额", "IDISchemaResultPCDataConvert_10", "data-idi-core")));
                invoiceRow.add(HoverContent.createText(amounts[invoiceAmount]));
                hoverContent.add(invoiceRow);
                List<HoverContent> billRow = new ArrayList<>();
                billRow.add(HoverContent.createText(ResManager.loadKDString("源单金额", "IDISchemaResultPCDataConvert_11", "data-idi-core")));
                billRow.add(HoverContent.createText(amounts[billAmount]));
                hoverContent.add(billRow);
                frontEndResult.setTableStyle(false);
            }

            // More than one entry is required because the first entry is normally a title row. A
            // rule with only titles, or an A009 rule without amounts, gets no data icon.
            if (hoverContent.size() > 1) {
                frontEndResult.setHoverContent(hoverContent);
                PopoverModel popover = createCardPopover(frontEndResult);
                // Column widths are fixed for A003 and A011 popovers: the first column is 60px,
                // and for A011 the second and third are 200px and 100px. Every A011 popover row
                // therefore needs at least three items.
                if ("A003".equalsIgnoreCase(ruleResult.getRuleNo()) || "A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                    List<PopoverRowModel> rowList = popover.getPopoverItemList();
                    if (rowList != null && !rowList.isEmpty()) {
                        for (PopoverRowModel row : rowList) {
                            List<ItemModel> itemList = row.getPopoverRow();
                            if (itemList != null && !itemList.isEmpty()) {
                                itemList.get(0).addItemStyle("width", "60px");
                                if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                                    itemList.get(1).addItemStyle("width", "200px");
                                    itemList.get(2).addItemStyle("width", "100px");
                                }
                            }
                        }
                    }
                }

                List<ItemModel> secondList = new ArrayList<>();
                IconItemModel iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
                cardRowModel.setSecondDesc(secondList);

                // The hook styles the icon and splits the row 80/20. An override changes every
                // invoice row that has a popover, but not rows without one.
                invoiceRowStyle(iconModel, cardRowModel);
            }
            rtn.add(cardRowModel);
        }
        return rtn;
    }

    /*
     * 每条规则具体样式控制
     */
    protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {

        // setItemStyle replaces the icon's whole style map, leaving only the 20px margin, before
        // the pointer cursor is added. Main and secondary areas then split 80% and 20%, with
        // secondary items pushed to the right.
        iconModel.setItemStyle(new HashMap<String, String>() {
            {
                put("margin-left", "20px");
            }
        });
        iconModel.addItemStyle("cursor", "pointer");
        cardRowModel.addSecondStyle("width", "20%");
        cardRowModel.addSecondStyle("justify-content", "flex-end");
        cardRowModel.addMainStyle("width", "80%");
    }

    /**
     * A row for one decision: a status icon, the show text falling back to the decision name, and,
     * when front-end data exists, either clickable hover text or a data icon. Both open a popover
     * built with the decision's match type. A null decision works only when the show text is
     * non-empty and there is no front-end result.
     */
    protected CardRowModel createCardRow(DecisionResult decisionResult) {
        Decision decision = decisionResult.getDecision();
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> mainList = new ArrayList<>();

        IconItemModel iconItemModel = createCardRowIcon(decisionResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }

        String showText = decisionResult.getShowText();
        if (StringUtils.isEmpty(showText)) {
            showText = decision.getName();
        }
        mainList.add(new TextItemModel(showText));
        cardRowModel.setMainDesc(mainList);
        List<ItemModel> secondList = new ArrayList<>();
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
        if (frontEndResult != null) {
            PopoverModel popover = createCardPopover(frontEndResult, decision.getMatchType());
            // Hover text takes priority over the data icon. iconModel stays null in the text case,
            // so cardRowStyle gives margin and cursor only to an icon.
            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);

                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
            }
        }
        cardRowStyle(cardRowModel, iconModel, secondList);
        // General-ledger match types override cardRowStyle's widths with a 50/50 split. This runs
        // after cardRowStyle so the later styles apply.
        if (decision != null && MatchType.GENERALLEDGER.getType().equals(decision.getMatchType())) {
            cardRowModel.addMainStyle("width", "50%");
            cardRowModel.addSecondStyle("width", "50%");
        }
        return cardRowModel;
    }

    /**
     * Returns true only when the show text equals a configured tip's words, no rule matched (a
     * matchRule below 0), and that tip hides error tips; the first such tip ends the scan. A
     * missing decision, config or tip list, or empty show text, keeps the row.
     */
    protected boolean needExcludeNotShowErrorTips(DecisionResult decisionResult) {
        Decision decision = decisionResult.getDecision();
        if (decision != null) {
            AttachmentConfig attachmentConfig = decision.getAttachmentConfig();
            if (attachmentConfig != null) {
                List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
                if (exceptionTipList != null && !exceptionTipList.isEmpty()) {
                    int matchRuleIndex = decisionResult.getMatchRule();
                    String showTxt = decisionResult.getShowText();
                    for (ExceptionTip exceptionTip : exceptionTipList) {
                        if (StringUtils.isNotEmpty(showTxt) && showTxt.equals(exceptionTip.getTipWords())) {
                            if (matchRuleIndex < 0 && !exceptionTip.getShowErrorTips()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the same rule as needExcludeNotShowErrorTips to each attachment result. A match is
     * added to notShow, and the inner loop stops at the first matching tip. Nothing is added when
     * the decision, attachments or tip list are missing.
     */
    protected void addNotShowErrorTipsOfResult(DecisionResult decisionResult, Set<LinkUpBillResult> notShow) {
        Decision decision = decisionResult.getDecision();
        List<LinkUpBillResult> attachmentResults = decisionResult.getAttachmentResults();
        if (decision != null && attachmentResults != null) {
            AttachmentConfig attachmentConfig = decision.getAttachmentConfig();
            if (attachmentConfig != null) {
                List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
                if (exceptionTipList != null && !exceptionTipList.isEmpty()) {
                    for (LinkUpBillResult attachmentResult : attachmentResults) {
                        int matchRuleIndex = attachmentResult.getMatchRule();
                        String showTxt = attachmentResult.getShowText();
                        for (ExceptionTip exceptionTip : exceptionTipList) {
                            if (StringUtils.isNotEmpty(showTxt) && showTxt.equals(exceptionTip.getTipWords())) {
                                if (matchRuleIndex < 0 && !exceptionTip.getShowErrorTips()) {
                                    notShow.add(attachmentResult);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts from block.png and switches to the inherited getIcon mapping when a status is
     * present, so an empty status keeps the neutral icon. This implementation always returns an
     * icon.
     */
    protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = decisionResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }

    /**
     * With no secondary content the main area takes 91%. Otherwise the secondary list is attached
     * and the row splits 80/20 with the secondary items right-aligned. Only an icon passed in gets
     * the margin and pointer cursor.
     */
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> secondList) {
        if (iconModel != null) {
            iconModel.addItemStyle("margin-left", "20px");
            iconModel.addItemStyle("cursor", "pointer");
        }
        if (secondList.isEmpty()) {
            cardRowModel.addMainStyle("width", "91%");
        } else {
            cardRowModel.addMainStyle("width", "80%");
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("width", "20%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
        }
    }

    /**
     * Linked-bill variant of the decision row. It has no fallback for empty show text, which is
     * passed to the text item as it is, and it builds the popover without a match type.
     */
    private CardRowModel createCardRow(LinkUpBillResult linkUpBillResult) {
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> mainList = new ArrayList<>();

        IconItemModel iconItemModel = createCardRowIcon(linkUpBillResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }

        String showText = linkUpBillResult.getShowText();
        mainList.add(new TextItemModel(showText));
        cardRowModel.setMainDesc(mainList);
        List<ItemModel> secondList = new ArrayList<>();
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = linkUpBillResult.getFrontEndResult();
        if (frontEndResult != null) {
            PopoverModel popover = createCardPopover(frontEndResult);

            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);

                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
            }
        }
        cardRowStyle(cardRowModel, iconModel, secondList);
        return cardRowModel;
    }

    /**
     * A separate protected overload for linked-bill results that uses the same status-to-icon rule
     * as the decision version.
     */
    protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = linkUpBillResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }

    /**
     * Builds a carousel whose first item is a title row with an optional total description. One
     * row per courier follows, with company, order number with a tracking popover, and time
     * description. The page size is fixed at 5; with no couriers, only the title row is returned
     * and no paging flags are set.
     */
    private Carousel createCarousel(CourierDataResult courierDataResult) {
        List<Courier> courierList = courierDataResult.getCourierList();
        List<CardRowModel> rtn = new ArrayList<>(2);
        Carousel carousel = new Carousel();
        carousel.setItems(rtn);
        int size = 5;
        carousel.setSize(size);
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> itemList = new ArrayList<>();
        TextItemModel titleModel = new TextItemModel(courierDataResult.getTitle());
        titleModel.addItemStyle("color", "#333333");
        itemList.add(titleModel);
        if (!StringUtils.isEmpty(courierDataResult.getTotalDesc())) {
            TextItemModel descModel = new TextItemModel();
            descModel.addItemStyle("font-size", "10px");
            descModel.addItemStyle("color", "#98A1A8");
            descModel.addItemStyle("margin-left", "4px");
            descModel.setContent(courierDataResult.getTotalDesc());
            itemList.add(descModel);
        }
        cardRowModel.setMainDesc(itemList);
        cardRowModel.addMainStyle("width", "80%");
        rtn.add(cardRowModel);

        if (courierList == null || courierList.isEmpty()) {
            return carousel;
        }
        int total = courierList.size();
        for (Courier courier : courierList) {
            cardRowModel = new CardRowModel();
            List<ItemModel> mainList = new ArrayList<>(2);
            ItemModel company = new TextItemModel(courier.getCompany());
            company.addItemStyle("color", "#333333");
            company.addItemStyle("font-size", "12px");
            mainList.add(company);

            ItemModel order = new TextItemModel(courier.getOrder());
            // Order colour depends on courier success. The tracking popover is attached only when
            // the courier has tracking nodes, since createTableLine returns null for a null or
            // empty list; true requests the 90% popover label width.
            if (courier.isSuccess()) {
                order.addItemStyle("color", "#5582F3");
            } else {
                order.addItemStyle("color", "#666666");
            }
            order.addItemStyle("cursor", "default");
            order.addItemStyle("font-size", "12px");
            order.addItemStyle("margin-left", "6px");

            List<TableLineNodeModel> orderTableLine = createTableLine(courier.getTableLine(), true);
            if (orderTableLine != null) {
                PopoverModel pm = new PopoverModel();
                pm.setTableLineNodeList(orderTableLine);
                order.setPopover(pm);
            }
            mainList.add(order);

            cardRowModel.setMainDesc(mainList);
            cardRowModel.addMainStyle("flex-direction", "row");
            cardRowModel.addMainStyle("align-items", "flex-start");

            List<ItemModel> secondList = new ArrayList<>(1);
            ItemModel time = new TextItemModel(courier.getTimeDesc());
            time.addItemStyle("color", "#98A1A8");
            time.addItemStyle("font-size", "12px");
            secondList.add(time);
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("margin-top", "4px");

            cardRowModel.addRowStyle("flex-direction", "column");
            cardRowModel.addRowStyle("align-items", "flex-start");
            cardRowModel.addRowStyle("padding-bottom", "8px");
            rtn.add(cardRowModel);
        }
        // The page count rounds up over couriers only, not the title row: 5 couriers give 1 page,
        // 6 give 2, 11 give 3. This line runs only with at least one courier, so pageCount is at
        // least 1 and all three paging flags are true.
        int pageCount = (total % size) != 0 ? total / size + 1 : total / size;
        boolean isMore = pageCount > 0;
        carousel.setPage(pageCount);
        carousel.setHasNext(isMore);
        carousel.addNextStyle("width", "18px");
        carousel.addNextStyle("height", "40px");
        carousel.addNextStyle("background-color", "#F6F7F9");
        carousel.addNextStyle("cursor", "pointer");
        carousel.setHasPage(isMore);

        carousel.setHasPrevious(isMore);
        carousel.addPreviousStyle("width", "18px");
        carousel.addPreviousStyle("height", "40px");
        carousel.addPreviousStyle("background-color", "#F6F7F9");
        carousel.addPreviousStyle("cursor", "pointer");

        // The page wrapper is a fixed 280px white area with overflow hidden, so rows beyond that
        // height are clipped rather than stretching the card.
        carousel.addPageWrapperStyle("height", "280px");
        carousel.addPageWrapperStyle("width", "100%");
        carousel.addPageWrapperStyle("background-color", "#ffffff");
        carousel.addPageWrapperStyle("overflow", "hidden");
        carousel.addPageNumberStyle("text-align", "center");

        return carousel;
    }

    /**
     * Converts timeline nodes into models with a status icon, a title, optional coloured
     * descriptions, a connecting line and optional detail cards. It returns null, not an empty
     * list, for null or empty input, and callers test for that. isPopover widens the row labels
     * from 40% to 90%.
     */
    private List<TableLineNodeModel> createTableLine(List<TableLineNode> tableLineNodes, boolean isPopover) {
        if (tableLineNodes == null || tableLineNodes.isEmpty()) {
            return null;
        }
        List<TableLineNodeModel> list = new ArrayList<>(tableLineNodes.size());

        for (TableLineNode node : tableLineNodes) {
            TableLineNodeModel nodeModel = new TableLineNodeModel();
            NodeStatusEnum nodeStatus = node.getStatus();
            IconItemModel imgModel = new IconItemModel(getTableNodeIcon(nodeStatus));
            nodeModel.setImgModel(imgModel);
            imgModel.addItemStyle("width", "18px");
            TextItemModel titleModel = new TextItemModel(node.getTitle());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            nodeModel.setTitleModel(titleModel);

            List<HoverContent> titleDescriptList = node.getTitleDescrpt();
            if (titleDescriptList != null && !titleDescriptList.isEmpty()) {
                List<TextItemModel> titleDescrptModels = new ArrayList<>(titleDescriptList.size());
                nodeModel.setTitleDescrptModels(titleDescrptModels);
                for (HoverContent hc : titleDescriptList) {
                    TextItemModel titleDescModel = new TextItemModel(hc.getContent());
                    titleDescModel.addItemStyle("color", "#98A1A8");

                    // A 'color' entry in the content's data map overrides the default #98A1A8. Any
                    // object stored there is converted with String.valueOf.
                    Map<String, Object> colorMap = hc.getData();
                    Object color = (colorMap == null || colorMap.isEmpty()) ? null : colorMap.get("color");
                    if (color != null) {
                        titleDescModel.addItemStyle("color", String.valueOf(color));
                    }
                    titleDescrptModels.add(titleDescModel);
                }
                nodeModel.addTitleDescrptWrapperStyle("display", "flex");
                nodeModel.addTitleDescrptWrapperStyle("flex-grow", "1");
                nodeModel.addTitleDescrptWrapperStyle("justify-content", "flex-end");
            }
            nodeModel.addHeaderWrapperStyle("display", "flex");
            // The line background is set only when a line status exists. A status other than
            // COMPLETE or PLAN yields a null colour value.
            if (node.getLineStatus() != null) {
                nodeModel.addLineStatusStyle("background", getTableLineColor(node.getLineStatus()));
            }
            nodeModel.addLineStatusStyle("width", "1px");
            nodeModel.addLineStatusStyle("height", "100%");
            nodeModel.addLineStatusStyle("margin-left", "7px");
            nodeModel.addLineStatusStyle("min-height", "12px");

            nodeModel.addLineCardWrapperStyle("background", "#F8F9FB");
            nodeModel.addLineCardWrapperStyle("margin-left", "6px");
            nodeModel.addLineCardWrapperStyle("margin-top", "4px");
            nodeModel.addLineCardWrapperStyle("margin-bottom", "12px");
            nodeModel.addLineCardWrapperStyle("width", "100%");
            List<LineCard> lineCards = node.getCardList();
            if (lineCards != null && !lineCards.isEmpty()) {
                // Cards without left texts are skipped. Every card after index 0 gets a top
                // border, based on its position in the full list, so when the first card is
                // skipped the next card is still bordered.
                for (int i = 0; i < lineCards.size(); i++) {
                    LineCard lc = lineCards.get(i);
                    List<HoverContent> titles = lc.getLeftText();
                    List<List<HoverContent>> valueOrDescList = lc.getRightText();
                    if (titles != null && !titles.isEmpty()) {
                        LineCardModel lcm = new LineCardModel();
                        lcm.addLineCardStyle("backeground", "#F8F9FB");
                        lcm.addLineCardStyle("padding-top", "4px");
                        lcm.addLineCardStyle("padding-bottom", "4px");
                        lcm.addLineCardStyle("padding-left", "6px");

                        if (i > 0) {
                            lcm.addLineCardStyle("border-top-color", "#E6E8EE");
                            lcm.addLineCardStyle("border-top-width", "1px");
                            lcm.addLineCardStyle("border-top-style", "solid");
                        }

                        for (int j = 0; j < titles.size(); j++) {
                            HoverContent rowHoverContent = titles.get(j);

                            // Right-side value lists pair with the left titles by index. When a
                            // value list is missing or too short, the row keeps only its title
                            // with empty right styling.
                            List<HoverContent> valueOrDescs = (valueOrDescList != null && valueOrDescList.size() > j) ? valueOrDescList.get(j) : null;
                            LineCardRowModel rowModel = new LineCardRowModel();
                            TextItemModel rowTitleModel = new TextItemModel(rowHoverContent.getContent());
                            rowTitleModel.addItemStyle("color", "#666666");
                            rowTitleModel.addItemStyle("font-size", "12px");
                            rowTitleModel.addItemStyle("text-overflow", "inherit");
                            rowTitleModel.addItemStyle("white-space", "inherit");

                            rowModel.addRowStyle("padding-bottom", "4px");
                            rowModel.addLeftStyle("width", isPopover ? "90%" : "40%");
                            rowModel.addLeftStyle("text-align", "left");
                            rowModel.setLeftModel(rowTitleModel);
                            if (valueOrDescs != null && !valueOrDescs.isEmpty()) {
                                for (HoverContent hc : valueOrDescs) {
                                    // Link and chat content become link items carrying the data
                                    // map. Other content is #333333 text with the same optional
                                    // colour override used for descriptions.
                                    if (HoverContent.ContentType.HREF == hc.getType() || HoverContent.ContentType.CHAT == hc.getType()) {
                                        rowModel.addRightModels(new HrefItemModel(hc.getContent(), hc.getData()));
                                    } else {
                                        TextItemModel rowValueOrDescModel = new TextItemModel(hc.getContent());
                                        rowValueOrDescModel.addItemStyle("color", "#333333");
                                        rowValueOrDescModel.addItemStyle("font-size", "12px");

                                        Map<String, Object> colorMap = hc.getData();
                                        Object color = (colorMap == null || colorMap.isEmpty()) ? null : colorMap.get("color");
                                        if (color != null) {
                                            rowValueOrDescModel.addItemStyle("color", String.valueOf(color));
                                        }
                                        rowModel.addRightModels(rowValueOrDescModel);
                                    }
                                }
                            }
                            rowModel.addRightStyle("width", "60%");
                            rowModel.addRightStyle("text-align", "right");
                            rowModel.addRightStyle("display", "flex");
                            rowModel.addRightStyle("justify-content", "flex-end");
                            rowModel.addRightStyle("flex-grow", "1");
                            rowModel.addRowStyle("display", "flex");
                            rowModel.addRowStyle("flex-direction", "row");
                            lcm.addlineRows(rowModel);
                        }
                        nodeModel.addLineCard(lcm);
                    }
                }
            }
            list.add(nodeModel);
        }
        return list;
    }

    /**
     * Returns a new table: a title row of failure reason, image code and invoice number, then one
     * row per failed invoice with the error message taken from the map key. Row order follows the
     * map's iteration order, and each entry's list must be non-null.
     */
    public List<List<HoverContent>> addFailureInvoiceHoverContent(List<List<HoverContent>> hoverContent, Map<String, List<InvoiceFailureEntity>> invoiceFailureMap) {
        List<HoverContent> title = new ArrayList<>();
        List<List<HoverContent>> newHoverContent = new ArrayList<>();
        title.add(HoverContent.createTitle(ResManager.loadKDString("失败原因", "IDISchemaResultPCDataConvert_15", "data-idi-core")));
        title.add(HoverContent.createTitle(ResManager.loadKDString("影像编码", "IDISchemaResultPCDataConvert_8", "data-idi-core")));
        title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core")));
        newHoverContent.add(title);
        for (Map.Entry<String, List<InvoiceFailureEntity>> invoiceFailureEntry : invoiceFailureMap.entrySet()) {
            String errorCode = invoiceFailureEntry.getKey();
            List<InvoiceFailureEntity> invoiceFailureEntityList = invoiceFailureEntry.getValue();
            // Each error code key is mapped through InvoiceCloudCodeType once and the message is
            // reused for every invoice under that key.
            String errorMessage = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorMessage();
            for (int i = 0; i < invoiceFailureEntityList.size(); i++) {
                List<HoverContent> rowHoverContentList = new ArrayList<>(invoiceFailureEntityList.size());
                rowHoverContentList.add(HoverContent.createText(errorMessage));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getImageNumber()));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getInvoiceNo()));
                newHoverContent.add(rowHoverContentList);
            }
        }
        return newHoverContent;
    }


    /**
     * Maps PAST, NOW and FUTURE to their icons; any other value gives null. The status must be
     * non-null, because switching on a null enum throws NullPointerException.
     */
    private String getTableNodeIcon(NodeStatusEnum nodeStatus) {
        switch (nodeStatus) {
            case PAST:
                return "agree_13_13.png";
            case NOW:
                return "running.png";
            case FUTURE:
                return "end.png";
            default:
                return null;
        }
    }

    /**
     * COMPLETE lines get #26B175 and PLAN lines #CCCCCC; any other value gives null. The caller
     * checks for a null status before calling.
     */
    private String getTableLineColor(NodeLineStatusEnum nodeLineStatus) {
        switch (nodeLineStatus) {
            case COMPLETE:
                return "#26B175";
            case PLAN:
                return "#CCCCCC";
            default:
                return null;
        }
    }
}
