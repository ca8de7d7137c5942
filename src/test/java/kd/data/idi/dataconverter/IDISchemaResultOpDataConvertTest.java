/*
 * Tests IDISchemaResultOpDataConvert.convertObject, which turns a SchemaResult and the grade bands
 * of a Schema into a map with controlStatus, title and content. The helper methods build a Schema
 * with two bands, checks worth 10 points each, and a result with one area and a fixed score. Each
 * case feeds in one mix of check controls, statuses and band control, then reads the three keys
 * back.
 */
package kd.data.idi.dataconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The submit-control verdict: which control wins, and the downgrade of a forced attachment
 * recognition failure to a confirmation.
 */
class IDISchemaResultOpDataConvertTest {

    /**
     * These are the string codes of the enums, since the map returned by the converter holds
     * controlStatus as a string.
     */
    private static final String FORCE = BillControlTypeEnum.FORCE.getType();
    private static final String CONFIRM = BillControlTypeEnum.CONFIREM.getType();

    private final IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();

    /**
     * The cases follow the order of precedence that the method name spells out: a forcing check, a
     * forcing band, a confirming check, the band's own control, then none.
     */
    @Test
    void controlFollowsItemForceGradeForceItemConfirmGradeControlNone() {
        Schema forceBelow60 = grades("FORCE");
        Schema confirmBelow60 = grades("CONFIREM");

        // A failing check with FORCE control wins over a CONFIRM band. Only that check is listed,
        // as "name:text;", and the failing ALARM check, whose control is CONFIREM, is left out.
        Map<String, Object> itemForce = converter.convertObject(result(50,
                check(MatchType.KEYWORD, BillControlTypeEnum.FORCE, "alarming", "含敏感词"),
                check(MatchType.ALARM, BillControlTypeEnum.CONFIREM, "alarming", "疑似重复")), confirmBelow60);
        assertEquals(FORCE, itemForce.get("controlStatus"));
        assertEquals("存在以下检查项检查不通过，详情请点击单据右上角小灯泡查看", itemForce.get("title"));
        assertEquals(List.of("KEYWORD:含敏感词;"), itemForce.get("content"));

        // With no forcing check, a score of 50 falls into the "other" band, whose control is
        // FORCE, so the band decides. The title carries the score, and each line shows the
        // deduction, here 10 points × 50% = 5.0, with full-width punctuation rather than the ASCII
        // colon and semicolon used for check lines.
        Map<String, Object> gradeForce = converter.convertObject(result(50,
                check(MatchType.ALARM, BillControlTypeEnum.CONFIREM, "alarming", "疑似重复")), forceBelow60);
        assertEquals(FORCE, gradeForce.get("controlStatus"));
        assertEquals("单据检查评分：50分，风险较高，存在以下扣分项", gradeForce.get("title"));
        assertEquals(List.of("ALARM：疑似重复；扣分：5.0"), gradeForce.get("content"));

        // The same check under a CONFIRM band: the check's own CONFIREM control now decides, which
        // gives the shorter check-style title and the ASCII line format.
        Map<String, Object> itemConfirm = converter.convertObject(result(50,
                check(MatchType.ALARM, BillControlTypeEnum.CONFIREM, "alarming", "疑似重复")), confirmBelow60);
        assertEquals(CONFIRM, itemConfirm.get("controlStatus"));
        assertEquals("存在以下检查项检查不通过", itemConfirm.get("title"));
        assertEquals(List.of("ALARM:疑似重复;"), itemConfirm.get("content"));

        // A check with no control of its own leaves the decision to the band's CONFIRM, so the
        // title is the band title without the suffix that introduces the deductions.
        Map<String, Object> gradeControl = converter.convertObject(result(50,
                check(MatchType.ALARM, BillControlTypeEnum.NOCONTROL, "alarming", "疑似重复")), confirmBelow60);
        assertEquals(CONFIRM, gradeControl.get("controlStatus"));
        assertEquals("单据检查评分：50分，风险较高", gradeControl.get("title"));

        // A score of 90 falls into the band above 80 and the only check is green, so nothing is
        // controlled and no title is set, even though the check is marked FORCE.
        Map<String, Object> none = converter.convertObject(result(90,
                check(MatchType.ALARM, BillControlTypeEnum.FORCE, "green", "无重复")), forceBelow60);
        assertEquals(BillControlTypeEnum.NOCONTROL.getType(), none.get("controlStatus"));
        assertNull(none.get("title"));
    }

    @Test
    void forcedAttachmentRecognitionFailureAloneOnlyAsksToConfirm() {
        // An ATTACHMENT check marked FORCE that fails alone is lowered to CONFIRM, even under
        // bands that control nothing.
        DecisionResult attachment = check(MatchType.ATTACHMENT, BillControlTypeEnum.FORCE, "alarming", "存在识别失败的附件");
        Map<String, Object> alone = converter.convertObject(result(50, attachment), grades("NOCONTROL"));
        assertEquals(CONFIRM, alone.get("controlStatus"));
        assertEquals(List.of("ATTACHMENT:存在识别失败的附件;"), alone.get("content"));

        // Once another forced check fails as well, FORCE comes back and both checks are listed,
        // the attachment first, in the order they were added.
        Map<String, Object> withOther = converter.convertObject(result(50, attachment,
                check(MatchType.KEYWORD, BillControlTypeEnum.FORCE, "alarming", "含敏感词")), grades("NOCONTROL"));
        assertEquals(FORCE, withOther.get("controlStatus"));
        assertEquals(List.of("ATTACHMENT:存在识别失败的附件;", "KEYWORD:含敏感词;"), withOther.get("content"));

        // The keyword check still forces with an empty text, which is listed as "KEYWORD:;", so
        // any other failing forced check lifts the downgrade, message or not.
        Map<String, Object> withOtherUntold = converter.convertObject(result(50, attachment,
                check(MatchType.KEYWORD, BillControlTypeEnum.FORCE, "alarming", "")), grades("NOCONTROL"));
        assertEquals(FORCE, withOtherUntold.get("controlStatus"));
        assertEquals(List.of("ATTACHMENT:存在识别失败的附件;", "KEYWORD:;"), withOtherUntold.get("content"));
    }

    /**
     * 80 or more: low risk, no control; otherwise high risk with the given control.
     */
    private static Schema grades(String control) {
        // The bands are listed with the catch-all "other" last. control is spliced in as the
        // billControl text, so it must be a constant name such as FORCE, CONFIREM or NOCONTROL.
        return IDIJSONUtils.cast("{\"grade\":[{\"condition\":\"morethan\",\"grade\":80,\"showScript\":\"风险较低\","
                + "\"billControl\":\"NOCONTROL\"},{\"condition\":\"other\",\"showScript\":\"风险较高\",\"billControl\":\""
                + control + "\"}]}", Schema.class);
    }

    /**
     * A check named after its match type, worth 10 points; a failure deducts half of them.
     */
    private static DecisionResult check(MatchType type, BillControlTypeEnum control, String status, String text) {
        Decision decision = new Decision();
        decision.setName(type.name());
        decision.setMatchType(type.getType());
        decision.setBillControl(control);
        decision.setMark(10);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus(status);
        result.setShowText(text);
        // A green check carries no deduction at all (null), not zero; any other status deducts
        // 50%, that is, 5 of the 10 points.
        result.setDeductPercent("green".equals(status) ? null : new BigDecimal(50));
        return result;
    }

    /**
     * All checks go into a single area in the order given, which is the order in which content
     * lists them. The score is set directly, not computed from the checks.
     */
    private static SchemaResult result(int score, DecisionResult... checks) {
        AreaResult area = new AreaResult();
        for (DecisionResult check : checks) {
            area.addDecisionResult(check);
        }
        List<AreaResult> areas = new ArrayList<>();
        areas.add(area);
        SchemaResult result = new SchemaResult();
        result.setScore(score);
        result.setAreaResults(areas);
        return result;
    }
}
