/* Replacement for the LC attachment audit platform: accepts a recognition request, then posts the result to its callback. */
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Serves "/api-jindie/ifs/audit/notify" from the data file's section "lc":
 * {"merchants": {merchantCode: {"secret", "projectCode", "fileSecret"}},
 *  "templates": {voucherCode: {"invoice": bool, "fields": [field or table name…]}}}.
 * A request whose head is signed with the merchant's secret is answered errorCode "200"; each file
 * is decrypted with the merchant's file secret (SM4, ECB, PKCS7, hex), read by
 * {@link DemoRecognizer} and given the voucher code of the template whose fields it holds most.
 * A moment later the recognition is posted to the request's callback URL:
 * {"requestNo", "result": "PASS", "data": {"invoices": [...], "others": [...]}}, an item carrying the
 * fields that zmcFilterCondition asks of its voucher code (all when none are named). A file that holds
 * no template's field is left out and makes the result "FAIL", with the file named in "failReason".
 * A bad sign is answered {"success": false, "message"}; a bad body errorCode "400".
 */
public class LcAuditHandler implements HttpHandler {

    /** The time the platform takes before it calls back, in milliseconds. */
    private static final long CALLBACK_DELAY = 1000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = accept(JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            reply = error("500", String.valueOf(e.getMessage()));
        }
        JsonHandler.send(exchange, 200, reply.toJSONString());
    }

    private JSONObject accept(JSONObject request) {
        JSONObject section = section();
        JSONObject head = request.getJSONObject("requestHead");
        JSONObject body = request.getJSONObject("requestBody");
        if (head == null || body == null) {
            return error("400", "requestHead and requestBody are required");
        }
        JSONObject merchants = section.getJSONObject("merchants");
        JSONObject merchant = merchants == null ? null : merchants.getJSONObject(head.getString("merchantCode"));
        String requestNo = head.getString("requestNo");
        if (merchant == null || !merchant.getString("projectCode").equals(head.getString("projectCode"))
                || isEmpty(requestNo) || !sign(head, merchant.getString("secret")).equals(head.getString("sign"))) {
            JSONObject refused = new JSONObject(true);
            refused.put("success", false);
            refused.put("message", "sign check failed");
            return refused;
        }
        JSONObject filter = body.getJSONObject("zmcFilterCondition");
        JSONArray files = body.getJSONArray("attachmentInfo");
        String callback = body.getString("callback");
        if (isEmpty(body.getString("billNo")) || isEmpty(callback) || filter == null || files == null || files.isEmpty()) {
            return error("400", "billNo, callback, zmcFilterCondition and attachmentInfo are required");
        }
        JSONObject recognition = recognise(requestNo, files, filter, merchant.getString("fileSecret"), section.getJSONObject("templates"));
        Thread sender = new Thread(() -> post(callback, recognition), "lc-callback-" + requestNo);
        sender.setDaemon(true);
        sender.start();
        return error("200", "accepted");
    }

    private JSONObject recognise(String requestNo, JSONArray files, JSONObject filter, String fileSecret, JSONObject templates) {
        Map<String, Collection<String>> templateFields = new LinkedHashMap<>();
        for (String voucherCode : templates.keySet()) {
            templateFields.put(voucherCode, templates.getJSONObject(voucherCode).getJSONArray("fields").toJavaList(String.class));
        }
        JSONArray invoices = new JSONArray();
        JSONArray others = new JSONArray();
        List<String> unrecognised = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            String base64 = decrypt(file.getString("attachmentUrl"), fileSecret);
            Map<String, Object> content = DemoRecognizer.read(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
            String voucherCode = DemoRecognizer.classify(content, templateFields);
            if (voucherCode == null) {
                unrecognised.add(file.getString("fileOnlySign"));
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("fileSourceKey", file.getString("fileOnlySign"));
            item.put("voucherCode", voucherCode);
            List<String> wanted = new ArrayList<>(templateFields.get(voucherCode));
            JSONArray asked = filter.getJSONArray(voucherCode);
            if (asked != null && !asked.isEmpty()) {
                wanted.retainAll(asked.toJavaList(String.class));
            }
            item.put("detail", DemoRecognizer.detail(content, wanted));
            (templates.getJSONObject(voucherCode).getBooleanValue("invoice") ? invoices : others).add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("invoices", invoices);
        data.put("others", others);
        JSONObject recognition = new JSONObject(true);
        recognition.put("requestNo", requestNo);
        recognition.put("result", unrecognised.isEmpty() ? "PASS" : "FAIL");
        if (!unrecognised.isEmpty()) {
            recognition.put("failReason", "no template field recognised in " + String.join(", ", unrecognised));
        }
        recognition.put("data", data);
        return recognition;
    }

    private static void post(String callback, JSONObject recognition) {
        try {
            Thread.sleep(CALLBACK_DELAY);
            HttpRequest request = HttpRequest.newBuilder(URI.create(callback))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(recognition.toJSONString(), StandardCharsets.UTF_8)).build();
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            System.err.println("LC callback to " + callback + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** md5 of merchantCode, merchantSecret, projectCode, requestNo and timestamp as key=value pairs. */
    private static String sign(JSONObject head, String secret) {
        return DigestUtils.md5Hex("merchantCode=" + head.getString("merchantCode") + "&merchantSecret=" + secret
                + "&projectCode=" + head.getString("projectCode") + "&requestNo=" + head.getString("requestNo")
                + "&timestamp=" + head.getString("timestamp"));
    }

    private static String decrypt(String hex, String key) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(false, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] input = Hex.decode(hex);
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        try {
            length += cipher.doFinal(output, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("file can not be decrypted with the file secret");
        }
        return new String(output, 0, length, StandardCharsets.UTF_8);
    }

    private static JSONObject section() {
        Object section = DemoData.section("lc");
        return section instanceof JSONObject ? (JSONObject) section : new JSONObject();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JSONObject error(String code, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("errorCode", code);
        reply.put("errorMsg", message);
        return reply;
    }
}
