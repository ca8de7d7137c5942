package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.LCAttachmentServiceImpl;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;

/**
 * The attachment check on the demo bills of stubs/demo/attachment.json, run as SchemaExecutor runs a decision.
 */
class AttachmentExecutorTest {

    private static final String BILL = "demo_attachbill";

    private Schema schema;

    @BeforeEach
    void load() {
        DemoData.load("stubs/demo");
        String ruleTag = QueryServiceHelper.queryOne("idi_schema", "rule_tag",
                new QFilter[]{new QFilter("number", "=", "IDI_ATTACH")}).getString("rule_tag");
        schema = IDIJSONUtils.cast(ruleTag, Schema.class);
    }

    private DecisionResult run(String decisionPk, long billId) {
        Decision decision = schema.getArea().get(0).getDecision().stream()
                .filter(d -> decisionPk.equals(d.getPk())).findFirst().orElseThrow();
        SchemaContext context = SchemaContext.create();
        context.setSchema(schema);
        context.setEntityType(BILL);
        context.setBillId(billId);
        context.setSelfBill(ExecutorHelper.loadObject(billId, BILL, schema.extractProperties(BILL)));
        context.setLcTemplateFieldMap(schema.achieveLcTemplateField(BILL));
        return new AttachmentExecutor().execute(context, decision);
    }

    @Test
    void checkExistsWithAndWithoutAttachments() {
        DecisionResult present = run("att-exists", 10001);
        assertEquals("green", present.getStatus());
        assertEquals(0, present.getDeductPercent().signum());

        DecisionResult missing = run("att-exists", 10002);
        assertEquals("alarming", missing.getStatus());
        assertEquals(-1, missing.getMatchRule());
        assertEquals(0, missing.getDeductPercent().compareTo(DecisionResult.HUNDRED));
    }

    @Test
    void contentRulesThroughTheAiServices() {
        List<LinkUpBillResult> holds = run("att-preset", 10001).getAttachmentResults();
        assertEquals(1, holds.size());
        assertEquals(0, holds.get(0).getMatchRule());
        assertTrue(holds.get(0).isPass());

        DecisionResult fails = run("att-preset", 10003);
        assertEquals("alarming", fails.getStatus());
        assertEquals(1, fails.getAttachmentResults().get(0).getMatchRule());
        assertFalse(fails.getAttachmentResults().get(0).isPass());
        assertEquals(0, fails.getDeductPercent().compareTo(DecisionResult.HUNDRED));
    }

    /** Request to the LC replacement, its callback through the host's OpenAPI, the poll and the rules. */
    @Test
    void lcRecognitionEndToEnd() {
        DecisionResult result = run("att-lc", 10001);
        assertEquals("green", result.getStatus());
        assertEquals("附件金额与单据金额一致", result.getAttachmentResults().get(0).getShowText());
    }

    @Test
    void lcRefusesAnUnsupportedFileType() {
        DecisionResult result = run("att-lc", 10004);
        assertEquals("存在识别失败的附件", result.getShowText());
        assertEquals(-1, result.getAttachmentResults().get(0).getMatchRule());

        AIRecognizerParam param = new AIRecognizerParam();
        param.setLcTemplateId(10301L);
        param.setLcTemplateFieldMap(schema.achieveLcTemplateField(BILL));
        param.setAttachmentList(List.of(new Attachment(1L, "scan.BMP", 10, "stubs/demo/attachment/scan-10004.bmp")));
        param.setLockMessage(new Pair<>(false, null));
        AIRecognizerResult recognition = new LCAttachmentServiceImpl().recognizer(param);
        assertEquals("lc406", recognition.getErrorInfos().get(0).getErrorCode());
    }
}
