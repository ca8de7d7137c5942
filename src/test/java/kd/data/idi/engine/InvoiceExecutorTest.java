/*
 * Runs decision 7901 of scheme IDI-INV-7900 on demo invoice bills and checks each invoice's rule
 * results and the bill's deduction. Further tests cover the consecutive-number data in the PC
 * card, a custom rule on train tickets, invoices fetched from the invoice cloud with a token, the
 * invoice service's duplicate report, and invoices stored through the message queue. Tests save
 * rows (stored invoices, image records, a parameter row) before running, and the cached
 * isUseInvoiceCloud parameter is removed before each test. The helpers at the end find an
 * invoice's result by number and fold its rule results into a map.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import host.MessageQueues;
import host.OutsideServers;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.mq.IDIMqMessagePublisher;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The invoice check on the demo bills of stubs/demo/invoice.json: stored invoices (bill 7001),
 * the invoice cloud replacement and the invoice service (bill 7003).
 */
class InvoiceExecutorTest {

    private static final String BILL = "demo_invoicebill";

    private static final String SCHEME = "IDI-INV-7900";

    @BeforeEach
    void load() {
        DemoData.load("stubs/demo");
        // Removed so a cached isUseInvoiceCloud value from one test cannot decide the path of the
        // next, such as the one that saves the parameter as true.
        CacheManager.del("param", "isUseInvoiceCloud");
    }

    @Test
    void storedInvoicesRunEachRuleFamily() {
        // Bill 7001's stored invoices: 10001001 passes A001 to A005, 20002002 duplicates image
        // IMG-7002 and fails A003, and 30003003 fails A004, A005 and the custom rule.
        DecisionResult result = SchemeRuns.run(SCHEME, "7901", 7001L);

        Map<String, Boolean> clean = rules(result, "10001001");
        assertEquals(Map.of("A001", true, "A002", true, "A003", true, "A004", true, "A005", true), clean);
        InvoiceImageResult duplicate = invoice(result, "20002002");
        assertEquals(false, rules(result, "20002002").get("A003"));
        // One duplicate entry, a list of strings ending with the image number and the invoice
        // number.
        assertEquals(List.of(List.of("1", "IMG-7002", "20002002")), duplicate.getDuplicatedList());
        Map<String, Boolean> mismatch = rules(result, "30003003");
        assertEquals(false, mismatch.get("A004"));
        assertEquals(false, mismatch.get("A005"));
        // the custom script rule "totalamount < 250" holds only for this invoice
        assertEquals(false, mismatch.get("C000"));
        // compareTo is used so the deduction matches 55 whatever its scale.
        assertEquals(0, result.getDeductPercent().compareTo(new java.math.BigDecimal(55)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void consecutiveNumbersReachThePanelAsJson() {
        // A stored invoice 10001002 under another bill (7999), one number after 10001001 of bill
        // 7001.
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("idi_invoice");
        stored.set("billid", "7999");
        stored.set("invoiceno", "10001002");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        Schema schema = SchemeRuns.scheme(SCHEME);
        // The whole scheme is executed, and the PC converter turns it into card models whose
        // button data is a JSON string.
        SchemaResult result = new SchemaExecutor().execute(schema, BILL, 7001L, null);
        CardModel card = ((List<CardModel>) new IDISchemaResultPCDataConvert().convertObject(result, schema)
                .get("cardModelList")).get(0);
        // the ids of the consecutive invoices are keys: strings, as JSON has them
        assertTrue(card.getButtonData().contains("\"continuousListMap\":{\""), card.getButtonData());
    }

    @Test
    void customRuleOnATrainTicketsField() {
        // A train ticket of invoice type 9 whose key-value entry holds trainNum = G7.
        DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("bos_invoice");
        ticket.set("billid", "7002");
        ticket.set("invoiceno", "E5550001");
        ticket.set("invoicetype", "9");
        ticket.set("invoicedate", "2026-03-04");
        DynamicObject train = ticket.getDynamicObjectCollection("entrykeyvalue").addNew();
        train.set("invoicekey", "trainNum");
        train.set("invoicevalue", "G7");
        SaveServiceHelper.save(new DynamicObject[]{ticket});
        // The custom rule is moved to the train invoice entity and its script becomes trainnum ==
        // \"G7\"; the backslashes keep the quotes escaped inside the rule_tag JSON string.
        Schema schema = IDIJSONUtils.cast(SchemeRuns.row(SCHEME).getString("rule_tag").replace("idi_vatinvoice_com", "idi_traininvoice")
                .replace("totalamount < 250", "trainnum == \\\"G7\\\""), Schema.class);

        DecisionResult result = SchemeRuns.run(schema, BILL, "7901", 7002L);
        assertEquals(false, rules(result, "E5550001").get("C000"));
    }

    @Test
    void cloudInvoicesAreFetchedWithATokenAndStored() {
        // Bill 7003 gets image IMG-7003, which the fetched invoice 40004004 then reports as its
        // image number.
        DynamicObject image = BusinessDataServiceHelper.newDynamicObject("billimagemaintain");
        image.set("billid", "7003");
        image.set("imagenumber", "IMG-7003");
        SaveServiceHelper.save(new DynamicObject[]{image});

        // The run fetches a token for demo-client, caches it under
        // invoice_cloud_token_demo-client, receives two invoices and stores both under bill 7003.
        DecisionResult result = SchemeRuns.run(SCHEME, "7901", 7003L);

        assertEquals(2, result.getInvoiceImageResults().size());
        assertEquals("IMG-7003", invoice(result, "40004004").getImageNo());
        assertEquals(true, rules(result, "40004004").get("A002"));
        // checkStatus "2": not verified by the cloud
        assertEquals(false, rules(result, "50005005").get("A002"));
        assertNotNull(CacheManager.get("token", "invoice_cloud_token_demo-client"));
        assertEquals(2, storedInvoices("7003").size());
    }

    @Test
    void billControlHandsTheInvoicesToTheQueue() throws InterruptedException {
        // as the submit control runs it: on the bill object, in bill-control mode
        Schema schema = SchemeRuns.scheme(SCHEME);
        SchemaExecutor executor = new SchemaExecutor();
        // buildContext gets the loaded bill object instead of an id, and the decision result is
        // taken from area 0, decision 0.
        DecisionResult result = executor.executeSchema(schema, executor.buildContext(schema, BILL,
                BusinessDataServiceHelper.loadSingle(7003L, BILL))).getAreaResults().get(0).getDecisionResults().get(0);

        assertEquals(2, result.getInvoiceImageResults().size());
        // Storing goes through the queue, so the test waits for it to go idle (bounded by 10000)
        // before reading the rows.
        assertTrue(MessageQueues.awaitIdle(10000));
        DynamicObjectCollection stored = storedInvoices("7003");
        assertEquals(2, stored.size());
    }

    @Test
    void invoiceServiceReportsUseByAnotherBill() {
        // With isUseInvoiceCloud saved as true, the duplicate rule asks the invoice service, which
        // reports 40004004 as used by bill DEMO-7002 and lets 50005005 pass.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
        param.set("param_key", "isUseInvoiceCloud");
        param.set("param_val", "true");
        SaveServiceHelper.save(new DynamicObject[]{param});

        DecisionResult result = SchemeRuns.run(SCHEME, "7901", 7003L);

        assertEquals(false, rules(result, "40004004").get("A003"));
        assertEquals(List.of(List.of("", "DEMO-7002", "40004004", "S7031")), invoice(result, "40004004").getDuplicatedList());
        assertEquals(true, rules(result, "50005005").get("A003"));
    }

    @Test
    void ticketUsedOnAnotherBillOnlyFailsTheDuplicateRule() {
        // Train tickets with the same printing sequence and train number are saved on bills 7002
        // and 7001, so the ticket of 7001 is a duplicate.
        for (String billId : new String[]{"7002", "7001"}) {
            DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("bos_invoice");
            ticket.set("billid", billId);
            ticket.set("invoiceno", "E555" + billId);
            ticket.set("invoicetype", "9");
            ticket.set("indexfield", "printingSequenceNo=A1|trainNum=G7");
            SaveServiceHelper.save(new DynamicObject[]{ticket});
        }
        DecisionResult result = SchemeRuns.run(SCHEME, "7901", 7001L);
        // The list must be exactly [false]: the ticket has one A003 result and it fails.
        assertEquals(List.of(false), invoice(result, "E5557001").getRuleResults().stream()
                .filter(rule -> "A003".equals(rule.getRuleNo())).map(InvoiceImageRuleResult::isPass).collect(Collectors.toList()));
    }

    @Test
    void queueKeepsTheStoredInvoicesUntilNewOnesAreSaved() throws InterruptedException {
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("idi_invoice");
        stored.set("billid", "7003");
        stored.set("invoiceno", "60006006");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // A message with truncated JSON leaves the stored 60006006 in place; the well-formed one
        // with errcode 0000 replaces it with 70007007.
        IDIMqMessagePublisher.sendSaveInvoiceAction(BILL, "7003", "{\"errcode\":");
        assertTrue(MessageQueues.awaitIdle(10000));
        assertEquals(List.of("60006006"), invoiceNos());
        IDIMqMessagePublisher.sendSaveInvoiceAction(BILL, "7003", "{\"errcode\":\"0000\",\"data\":{\"invoice\":[{\"invoiceNo\":\"70007007\"}]}}");
        assertTrue(MessageQueues.awaitIdle(10000));
        assertEquals(List.of("70007007"), invoiceNos());
    }

    @Test
    void failedInvoiceCloudRequestsAreBusinessErrors() throws Exception {
        // Requests to /nowhere on the outside server fail; the token call and the invoice query
        // each end in KDBizException with its own fixed message.
        String url = OutsideServers.baseUrl() + "/nowhere";
        assertEquals("获取token失败", assertThrows(KDBizException.class,
                () -> IDIInvoicePiaoZoneHelper.getTokenFromInterface(url, "demo-client", "demo-secret")).getMessage());
        // A cached token for demo-client is put before the query and removed after it.
        CacheManager.put("token", "invoice_cloud_token_demo-client", "cached");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(7003L, BILL);
        assertEquals("查询发票失败", assertThrows(KDBizException.class,
                () -> IDIInvoicePiaoZoneHelper.queryInvoiceResultFromFPY(url, bill, "company")).getMessage());
        CacheManager.del("token", "invoice_cloud_token_demo-client");
    }

    private static InvoiceImageResult invoice(DecisionResult result, String invoiceNo) {
        // First result with the given number; orElseThrow fails the test when the invoice is not
        // in the result.
        return result.getInvoiceImageResults().stream().filter(r -> invoiceNo.equals(r.getInvoiceNo())).findFirst().orElseThrow();
    }

    /** Rule number → pass of one invoice's rule results. */
    private static Map<String, Boolean> rules(DecisionResult result, String invoiceNo) {
        // One rule number can appear more than once for an invoice; merging with logical AND gives
        // false if any of them failed (true then false gives false), and LinkedHashMap keeps
        // first-seen order.
        Map<String, Boolean> rules = new LinkedHashMap<>();
        for (InvoiceImageRuleResult rule : invoice(result, invoiceNo).getRuleResults()) {
            rules.merge(rule.getRuleNo(), rule.isPass(), Boolean::logicalAnd);
        }
        return rules;
    }

    private static List<String> invoiceNos() {
        return storedInvoices("7003").stream().map(row -> row.getString("invoiceno")).collect(Collectors.toList());
    }

    private static DynamicObjectCollection storedInvoices(String billId) {
        // Stored invoice rows of the bill, with the bill id compared as a string, as the tests
        // save it.
        return QueryServiceHelper.query("idi_invoice", "id,invoiceno", new QFilter[]{new QFilter("billid", "=", billId)});
    }
}
