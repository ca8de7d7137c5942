/*
 * Loads the demo data, reads the IDI_ATTACH scheme's rule_tag JSON and casts it into a Schema
 * before each test. Each scheme test runs one attachment decision alone on a demo bill through
 * SchemeRuns and checks the status, the matched rule and the deduction percent. The raw JSON is
 * kept as well, so a test can rewrite rule scripts as text and cast it again. The last tests call
 * the LC recognition service and its API adapter directly: the callback parser, and a request sent
 * to a local HTTP server.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.DemoData;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.api.external.impl.LCAttachmentApiAbutmentImpl;
import kd.data.idi.api.external.impl.LCAttachmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Schema;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.LCAttachmentServiceImpl;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;

/**
 * The attachment check on the demo bills of stubs/demo/attachment.json, each decision run alone through SchemaExecutor.
 */
class AttachmentExecutorTest {

    private static final String BILL = "demo_attachbill";

    private Schema schema;

    /**
     * Raw rule_tag JSON of the scheme, reassigned with schema before every test, so a test that
     * rewrites rule text and recasts schema affects only itself.
     */
    private String ruleTag;

    @BeforeEach
    void load() {
        DemoData.load("stubs/demo");
        ruleTag = QueryServiceHelper.queryOne("idi_schema", "rule_tag",
                new QFilter[]{new QFilter("number", "=", "IDI_ATTACH")}).getString("rule_tag");
        schema = IDIJSONUtils.cast(ruleTag, Schema.class);
    }

    /**
     * Runs the decision chosen by its pk alone on the bill with the given id, using the Schema
     * currently held in the field.
     */
    private DecisionResult run(String decisionPk, long billId) {
        return SchemeRuns.run(schema, BILL, decisionPk, billId);
    }

    @Test
    void checkExistsWithAndWithoutAttachments() {
        // Bill 10001 has an attachment and passes; bill 10002 has none, so it matches no rule (-1)
        // and deducts the full hundred percent.
        DecisionResult present = run("att-exists", 10001);
        assertEquals("green", present.getStatus());
        assertEquals(0, present.getDeductPercent().signum());

        DecisionResult missing = run("att-exists", 10002);
        assertEquals("alarming", missing.getStatus());
        assertEquals(-1, missing.getMatchRule());
        // compareTo is used because BigDecimal.equals also compares scale, so 100 and 100.00 would
        // differ.
        assertEquals(0, missing.getDeductPercent().compareTo(DecisionResult.HUNDRED));
    }

    @Test
    void contentRulesThroughTheAiServices() {
        // One LinkUpBillResult per attachment; the single attachment of bill 10001 meets rule 0,
        // which passes.
        List<LinkUpBillResult> holds = run("att-preset", 10001).getAttachmentResults();
        assertEquals(1, holds.size());
        assertEquals(0, holds.get(0).getMatchRule());
        assertTrue(holds.get(0).isPass());

        // Bill 10003's attachment meets rule 1, a failing rule, and being the only attachment it
        // carries the whole share, so the deduction is 100.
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

    /**
     * The LC rules read a table column (checked on each row) and an amount with cents, which LC gives as text
     * "180.50": the row 60.50 meets the failing rule, the row 120 the passing one, each for half the share.
     */
    @Test
    void lcRulesOnTableRowsAndAmountsWithCents() {
        // Rule 0, the passing one, becomes a per-row check that the table row amount is above 100,
        // and rule 1, the failing one, becomes a check that the total amount is below 200.
        schema = IDIJSONUtils.cast(ruleTag.replace("lctemplate_10301_billObj.amount == demo_attachbill_billObj.amount",
                "lctemplate_10301_billObj.items.amount > 100").replace(
                "lctemplate_10301_billObj.amount != demo_attachbill_billObj.amount",
                "lctemplate_10301_billObj.amount < 200"), Schema.class);
        // With the total 180.50 below 200, row 60.50 (not above 100) falls to rule 1 and row 120
        // to rule 0; only the failing row deducts, 100 x 1/2 = 50.
        DecisionResult result = run("att-lc", 10005);
        assertEquals(List.of(1, 0), result.getAttachmentResults().stream().map(LinkUpBillResult::getMatchRule).collect(Collectors.toList()));
        assertEquals(0, result.getDeductPercent().compareTo(BigDecimal.valueOf(50)));
    }

    /** LC recognises no template field in the file: it answers FAIL, and the check shows the reason. */
    @Test
    void lcFailedRecognitionShowsItsReason() {
        // The FAIL reason from LC replaces the decision's show text, and the bill still deducts in
        // full.
        DecisionResult result = run("att-lc", 10006);
        assertEquals("alarming", result.getStatus());
        assertEquals("no template field recognised in note-10006.txt", result.getShowText());
        assertEquals(0, result.getDeductPercent().compareTo(DecisionResult.HUNDRED));
    }

    @Test
    void lcRefusesAnUnsupportedFileType() {
        // Bill 10004's attachment is a BMP scan; the decision reports a recognition failure and
        // the attachment matches no rule.
        DecisionResult result = run("att-lc", 10004);
        assertEquals("存在识别失败的附件", result.getShowText());
        assertEquals(-1, result.getAttachmentResults().get(0).getMatchRule());

        // The same file handed straight to the recognizer, with a lock message of (false, null);
        // the refusal arrives as error code lc406 in the error list, not as an exception.
        AIRecognizerParam param = new AIRecognizerParam();
        param.setLcTemplateId(10301L);
        param.setLcTemplateFieldMap(schema.achieveLcTemplateField(BILL));
        param.setAttachmentList(List.of(new Attachment(1L, "scan.BMP", 10, "stubs/demo/attachment/scan-10004.bmp")));
        param.setLockMessage(new Pair<>(false, null));
        AIRecognizerResult recognition = new LCAttachmentServiceImpl().recognizer(param);
        assertEquals("lc406", recognition.getErrorInfos().get(0).getErrorCode());
    }

    /** A recognition call without a lock message (the non-parallel path) still goes to LC. */
    @Test
    void lcRecognizerWithoutALockMessage() {
        // No lock message is set here; bill name and number are, and the single text receipt is
        // recognised with PASS and one detail entry.
        AIRecognizerParam param = new AIRecognizerParam();
        param.setLcTemplateId(10301L);
        param.setLcTemplateFieldMap(schema.achieveLcTemplateField(BILL));
        param.setAttachmentList(List.of(new Attachment(1L, "receipt-10001.txt", 109, "stubs/demo/attachment/receipt-10001.txt")));
        param.setBillName(BILL);
        param.setBillNo("AB-10001");
        AIRecognizerResult recognition = new LCAttachmentServiceImpl().recognizer(param);
        assertEquals("PASS", recognition.getErrorCode());
        assertEquals(1, recognition.getDetailDatas().size());
    }

    /** A callback of a failed recognition carries no data, and one without other documents no others array. */
    @Test
    void lcCallbackWithoutDataOrOthersParses() {
        // Empty template field map and attachment list are enough to build the parameter used for
        // parsing.
        LCAttachmentParam param = new LCAttachmentParam(BILL, "AB-1", Map.of(), List.of(), new AITemplate(10301L, "LC_RECEIPT", "Receipt"));
        // A FAIL callback has no data object; its failReason comes back as the description.
        AIRecognizerResult failed = new LCAttachmentApiAbutmentImpl().parseResult(
                "{\"requestNo\":\"R1\",\"result\":\"FAIL\",\"failReason\":\"unreadable\"}", param);
        assertEquals("unreadable", failed.getDescription());
        // A PASS callback with an invoices array but no others array still parses; the text amount
        // "7" returns as a BigDecimal equal to 7.00 including scale, because assertEquals uses
        // BigDecimal.equals.
        AIRecognizerResult invoicesOnly = new LCAttachmentApiAbutmentImpl().parseResult("{\"requestNo\":\"R2\",\"result\":\"PASS\",\"data\":"
                + "{\"invoices\":[{\"fileSourceKey\":\"a.txt\",\"voucherCode\":\"LC_RECEIPT\",\"detail\":{\"amount\":{\"value\":\"7\"}}}]}}", param);
        assertEquals(new BigDecimal("7.00"), invoicesOnly.getDetailDatas().get(0).getDataDetailMap().get("amount"));
    }

    /** LC accepts a request with errorCode 200 whatever its message says; a refused sign is answered with success false. */
    @Test
    void lcAcceptsARequestWhoseMessageSaysSuccess() throws Exception {
        LCAttachmentApiAbutmentImpl lc = new LCAttachmentApiAbutmentImpl();
        // getUrlParam supplies the configured URL and secret for lincai_sign; the URL is saved so
        // it can be restored after the request to the local server.
        UrlParam urlParam = lc.getUrlParam("lincai_sign", null);
        LCAttachmentParam param = new LCAttachmentParam(BILL, "AB-10001", Map.of("LC_RECEIPT", List.of()),
                List.of(new Attachment(1L, "receipt-10001.txt", 109, "stubs/demo/attachment/receipt-10001.txt")), new AITemplate(10301L, "LC_RECEIPT", "Receipt"));
        param.setRequestNo("R-20");
        String url = urlParam.getUrl();
        // A loopback server on a free port (port 0) answers every path with errorCode 200 and a
        // message that itself says success; apiAction must accept this and return the request
        // number R-20.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "{\"errorCode\":\"200\",\"errorMsg\":\"request success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            urlParam.setUrl("http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals("R-20", lc.apiAction(urlParam, param));
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stop(0);
        }
        // Back on the configured URL with a wrong secret, the sign is refused and apiAction throws
        // KDBizException with the reply's message.
        urlParam.setUrl(url);
        urlParam.setSecret("wrong");
        assertEquals("sign check failed", assertThrows(KDBizException.class, () -> lc.apiAction(urlParam, param)).getMessage());
    }
}
