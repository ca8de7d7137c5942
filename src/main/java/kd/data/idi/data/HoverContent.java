package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One cell of a hover, a table or a timeline. HREF and CHAT cells are links whose data tells the panel what to
 * open (data "action"); data "color" sets the text colour.
 */
public class HoverContent {
    public enum ContentType {
        TEXT, TITLE, HREF, CHAT
    }

    private ContentType type;
    private String content;
    private Map<String, Object> data;

    public HoverContent() {
    }

    private HoverContent(ContentType type, String content, Map<String, Object> data) {
        this.type = type;
        this.content = content;
        this.data = data;
    }

    public static HoverContent createText(String content) {
        return new HoverContent(ContentType.TEXT, content, null);
    }

    public static HoverContent createTitle(String content) {
        return new HoverContent(ContentType.TITLE, content, null);
    }

    /**
     * A link that opens a chat with the user.
     */
    public static HoverContent createChat(String content, Object userId) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("action", "chat");
        data.put("userId", userId);
        return new HoverContent(ContentType.CHAT, content, data);
    }

    /**
     * A link that opens the bill: data billId (the pk as text) and entityNumber.
     */
    public static HoverContent createHref(String content, DynamicObject bill) {
        Map<String, Object> data = new HashMap<>(3);
        data.put("action", "showBill");
        data.put("billId", String.valueOf(bill.getPkValue()));
        data.put("entityNumber", bill.getDataEntityType().getName());
        return new HoverContent(ContentType.HREF, content, data);
    }

    public static HoverContent createHref(String content, Map<String, Object> data) {
        return new HoverContent(ContentType.HREF, content, data);
    }

    /**
     * A link that shows the invoice with the given serial number.
     */
    public static HoverContent createViewInvoice(String invoiceNo, String serialNo) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("action", "viewInvoice");
        data.put("serialNo", serialNo);
        return new HoverContent(ContentType.HREF, invoiceNo, data);
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
