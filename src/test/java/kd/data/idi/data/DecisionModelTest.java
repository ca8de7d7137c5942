/*
 * Tests the scheme model in two ways. The first test parses a scheme written as JSON into Schema,
 * Decision and their configs, and checks that extractProperties collects only the bill fields that
 * enabled decisions read. The second test writes a DecisionResult holding a linked-bill result and
 * hover content to JSON and reads it back with IDIJSONUtils, checking that every value survives.
 */
package kd.data.idi.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.data.idi.util.IDIJSONUtils;

class DecisionModelTest {

    /**
     * The four decisions cover a linked-bill check, a keyword check, a statistics check and a
     * disabled news check. Single quotes keep the text readable; the test turns them into double
     * quotes before parsing.
     */
    private static final String SCHEME = "{'id':7,'name':'demo','analysisMode':'SCORE','area':[{'pk':'a1','title':'Checks','decision':["
            + "{'pk':'d1','name':'Linked','matchType':'LINKUP_BILL','enabled':true,'mark':40,"
            + " 'startCondition':{'script':'demo_bill_billObj.amount > 0'},"
            + " 'rules':[{'name':'qty','rule':{'script':'demo_bill_billObj.entryentity[0].qty == demo_src_billObj.entryentity.qty'}}],"
            + " 'frontEndConfig':{'hoverFieldContents':[{'billType':'srcbill','propName':'billno'},{'billType':'demo_src','propName':'remark'}]},"
            + " 'linkUpBillConfig':{'relation':'CUSTOM','checkType':'CheckBillContent','matchCondition':{'filterCondition':{'filterRow':"
            + "  [{'fieldName':'org','compareType':'fieldequal','value':[{'value':'costorg'}]}]}}}},"
            + "{'pk':'d2','name':'Words','matchType':'KEYWORD','enabled':true,'keywordConfig':{'items':[{'propertyName':'description'}]}},"
            + "{'pk':'d3','name':'Stats','matchType':'STATISTICS','enabled':true,'statisticsConfig':{'targetBillType':'demo_bill',"
            + " 'condition':{'filterCondition':{'filterRow':[{'fieldName':'supplier','compareType':'fieldequal','value':[{'value':'supplier'}]}]}},"
            + " 'dimFieldType':'HEADER','processConfigList':[{'method':'RANK','propName':'amount'}]}},"
            + "{'pk':'d4','name':'News','matchType':'NEWS','enabled':false,'news':{'filedName':'customer'}}]}]}";

    @Test
    void schemeParsesAndEnabledDecisionsNameTheFieldsToLoad() {
        // Every single quote is replaced, so no value in SCHEME may contain an apostrophe.
        Schema schema = IDIJSONUtils.cast(SCHEME.replace('\'', '"'), Schema.class);

        List<Decision> decisions = schema.getArea().get(0).getDecision();
        assertEquals(7L, schema.getId());
        assertEquals(4, decisions.size());
        // matchType is kept as a string and turned into the enum through convertFromMatchType,
        // while relation and method come back from parsing as enums directly.
        assertSame(MatchType.STATISTICS, MatchType.convertFromMatchType(decisions.get(2).getMatchType()));
        assertSame(Relation.CUSTOM, decisions.get(0).getLinkUpBillConfig().getRelation());
        assertSame(StatisticsConfig.MethodType.RANK,
                decisions.get(2).getStatisticsConfig().getProcessConfigList().get(0).getMethod());
        // Because d4 is disabled, its field customer must be missing from the set below. The set
        // shows how fields are named: "entryentity[0].qty" loses its index, costorg is taken from
        // the value side of the match row while org is not, billno of hover type srcbill is kept
        // while remark of demo_src is not, and amount, read by both the start condition and the
        // statistics, appears once.
        assertFalse(decisions.get(3).isEnabled());

        // fields of the linked bill (demo_src, the target side of the match row) and of the disabled decision stay out
        assertEquals(Set.of("amount", "entryentity.qty", "billno", "costorg", "description", "supplier"),
                schema.extractProperties("demo_bill"));
    }

    @Test
    void decisionResultWithLinkUpResultSurvivesJson() {
        Decision decision = new Decision();
        decision.setName("Linked");
        decision.setMatchType(MatchType.LINKUP_BILL.getType());
        Map<String, Object> data = new HashMap<>();
        data.put("billId", "12");
        data.put("entityNumber", "demo_src");
        DecisionFrontEndResult frontEnd = new DecisionFrontEndResult();
        frontEnd.setTableStyle(true);
        // Each addHoverContent call adds one row, so row 0 holds the two titles and row 1 holds
        // the link and the text; the asserts below index rows and then cells in this way.
        frontEnd.addHoverContent(HoverContent.createTitle("Bill no"), HoverContent.createTitle("Qty"));
        frontEnd.addHoverContent(HoverContent.createHref("S-12", data), HoverContent.createText("3"));
        LinkUpBillResult linkUp = new LinkUpBillResult();
        linkUp.setMatchRule(1);
        linkUp.setStatus("alarming");
        // The test expects the two deductions of 12.5 to add up to 25 and copies that total into
        // the decision result.
        linkUp.addDeductPercent(new BigDecimal("12.5"));
        linkUp.addDeductPercent(new BigDecimal("12.5"));
        linkUp.setFrontEndResult(frontEnd);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setDeductPercent(linkUp.getDeductPercent());
        result.setLinkUpBillResults(List.of(linkUp));

        // The JSON text is parsed into a fresh DecisionResult, so every value checked below,
        // including the enum types of the hover cells and the map entries of the link, must
        // survive fastjson in both directions.
        DecisionResult back = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(result), DecisionResult.class);

        LinkUpBillResult linkUpBack = back.getLinkUpBillResults().get(0);
        HoverContent href = linkUpBack.getFrontEndResult().getHoverContent().get(1).get(0);
        assertEquals("Linked", back.getDecision().getName());
        // compareTo ignores scale, so 25 matches 25.0 after the round trip, where equals would
        // fail.
        assertEquals(0, new BigDecimal(25).compareTo(back.getDeductPercent()));
        assertEquals(1, linkUpBack.getMatchRule());
        assertEquals("alarming", linkUpBack.getStatus());
        assertSame(HoverContent.ContentType.HREF, href.getType());
        assertEquals("12", href.getData().get("billId"));
        assertEquals("demo_src", href.getData().get("entityNumber"));
        assertSame(HoverContent.ContentType.TITLE, linkUpBack.getFrontEndResult().getHoverContent().get(0).get(1).getType());
    }
}
