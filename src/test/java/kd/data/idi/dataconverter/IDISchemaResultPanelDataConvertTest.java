/*
 * Tests the PC and mobile converters that turn a SchemaResult into display models for the
 * inspection panel. The header row depends on the score: -2 gives a loading text, -1 gives a
 * default prompt, and any other score is shown with the label of its grade band. The second test
 * builds an ALARM check linked to five bills and reads the popover rows that the PC converter
 * builds for it.
 */
package kd.data.idi.dataconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The inspection panel (PC and mobile): the header for each score band, and the popover of a
 * duplicate-bill (ALARM) check.
 */
class IDISchemaResultPanelDataConvertTest {

    /**
     * Two bands carry colour names, green above 80 and red for the rest, so the header tests can
     * check both the label and the colour.
     */
    private static final String GRADES = "{\"grade\":[{\"condition\":\"morethan\",\"grade\":80,"
            + "\"showColor\":\"green\",\"showScript\":\"风险较低\"},"
            + "{\"condition\":\"other\",\"showColor\":\"red\",\"showScript\":\"风险较高\"}]}";

    @BeforeEach
    void load() {
        DemoData.load("stubs/demo");
    }

    @Test
    void headerShowsLoadingDefaultPromptOrScoreAndGrade() {
        Schema schema = IDIJSONUtils.cast(GRADES, Schema.class);
        IDISchemaResultPCDataConvert pc = new IDISchemaResultPCDataConvert();
        IDISchemaResultMobileDataConvert mobile = new IDISchemaResultMobileDataConvert();

        // -2 and -1 give fixed texts whatever the bands are, and PC and mobile differ only in the
        // -1 prompt. 85 lands in the band above 80 and 60 in "other"; the score is shown as "<n>分"
        // followed by the band label.
        assertEquals(List.of("洞察结果加载中……"), header(pc, schema, -2));
        assertEquals(List.of("洞察结果加载中……"), header(mobile, schema, -2));
        assertEquals(List.of("请查阅以下洞察内容"), header(pc, schema, -1));
        assertEquals(List.of("查看小k洞察详情"), header(mobile, schema, -1));
        assertEquals(List.of("85分", "风险较低"), header(pc, schema, 85));
        assertEquals(List.of("60分", "风险较高"), header(mobile, schema, 60));

        Map<String, Object> map = mobile.convertObject(result(85), schema);
        CardRowModel row = headerRow(map);
        // The band's colour name green arrives in the item style as the hex code #32AA70, so the
        // converter maps colour names to codes. isPC being false marks the map as mobile output.
        assertEquals("#32AA70", row.getMainDesc().get(0).getItemStyle().get("color"));
        assertEquals("190px", row.getMainStyle().get("max-width"));
        assertEquals(Boolean.FALSE, map.get("isPC"));
    }

    @Test
    void alarmPopoverShowsThreeDuplicatesThenALinkToAll() {
        DecisionFrontEndResult frontEnd = new DecisionFrontEndResult();
        // Five links, one per bill, each in its own row because every addHoverContent call starts
        // a new row.
        for (long id = 1; id <= 5; id++) {
            Map<String, Object> data = new HashMap<>();
            data.put("billId", id);
            data.put("entityNumber", "demo_bill");
            frontEnd.addHoverContent(HoverContent.createHref("B00" + id, data));
        }
        Decision decision = new Decision();
        decision.setName("重复报销");
        decision.setMatchType(MatchType.ALARM.getType());
        DecisionResult alarm = new DecisionResult();
        alarm.setDecision(decision);
        alarm.setStatus("alarming");
        alarm.setShowText("存在疑似重复单据");
        alarm.setFrontEndResult(frontEnd);
        SchemaResult result = result(60);
        AreaResult area = new AreaResult();
        area.setArea(new Area());
        area.addDecisionResult(alarm);
        result.setAreaResults(List.of(area));

        // An empty Schema has no bands, which is enough here because only the check's popover is
        // read.
        Map<String, Object> map = new IDISchemaResultPCDataConvert().convertObject(result, new Schema());
        CardModel card = ((List<CardModel>) map.get("cardModelList")).get(0);
        // The popover hangs on the first item of the second description of the first entity row of
        // the first card.
        PopoverModel popover = card.getEntity().get(0).getSecondDesc().get(0).getPopover();
        List<PopoverRowModel> rows = popover.getPopoverItemList();

        List<String> texts = new ArrayList<>();
        for (PopoverRowModel row : rows) {
            texts.add(((TextItemModel) row.getPopoverRow().get(0)).getContent());
        }
        // The popover shows a heading, the first three bills, and then a summary row with the
        // total of 5; bills four and five appear only in the link of that row.
        assertEquals(List.of("疑似重复单据编号", "B001", "B002", "B003", "...共5张重复单据"), texts);
        // The last row is a link whose data asks for the bill list, with all five ids as a JSON
        // array string; they are compared as a set, so their order is not fixed by the test.
        Map<String, Object> link = ((HrefItemModel) rows.get(4).getPopoverRow().get(0)).getData();
        assertEquals("showBillList", link.get("action"));
        assertEquals("demo_bill", link.get("entityNumber"));
        Set<Long> ids = new HashSet<>(JSON.parseArray((String) link.get("billId"), Long.class));
        assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), ids);
    }

    /**
     * A bare result with a score and no areas, which is all the header tests need.
     */
    private static SchemaResult result(int score) {
        SchemaResult result = new SchemaResult();
        result.setScore(score);
        return result;
    }

    private static CardRowModel headerRow(Map<String, Object> map) {
        return ((List<CardRowModel>) map.get("headerList")).get(0);
    }

    /**
     * This takes the PC type but is also given the mobile converter, so the mobile converter
     * extends the PC one; every header item is cast to a text item.
     */
    private static List<String> header(IDISchemaResultPCDataConvert converter, Schema schema, int score) {
        List<String> texts = new ArrayList<>();
        for (ItemModel item : headerRow(converter.convertObject(result(score), schema)).getMainDesc()) {
            texts.add(((TextItemModel) item).getContent());
        }
        return texts;
    }
}
