/*
 * Carries the inputs of one recognition request to an external adapter: bill name and number, the
 * fields to disclose for each template, the attachments and the current template. These are fixed
 * by the constructor; only the request number can change afterwards, through its setter.
 */
package kd.data.idi.api.external.impl;

import java.util.List;
import java.util.Map;

import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;

/**
 * 联查平台识别请求的参数：单据名称与编号、各模板需披露的字段、附件、当前模板与请求号
 */
public class LCAttachmentParam extends AbutmentParam {
    private final String billName;
    private final String billNo;
    /**
     * key：联查模板编码，value：该模板需披露的字段
     */
    private final Map<String, List<String>> zmcFilterCondition;
    private final List<Attachment> attachmentList;
    private final AITemplate template;
    /**
     * The only mutable field; it stays null until setRequestNo is called.
     */
    private String requestNo;

    /**
     * Keeps the caller's map and list references as they are, so later changes the caller makes to
     * them show through the getters.
     */
    public LCAttachmentParam(String billName, String billNo, Map<String, List<String>> zmcFilterCondition,
                             List<Attachment> attachmentList, AITemplate template) {
        this.billName = billName;
        this.billNo = billNo;
        this.zmcFilterCondition = zmcFilterCondition;
        this.attachmentList = attachmentList;
        this.template = template;
    }

    public String getBillName() {
        return billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public Map<String, List<String>> getZmcFilterCondition() {
        return zmcFilterCondition;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    /**
     * Prints the whole map and attachment list, so the text grows with the number of templates and
     * attachments; an unset request number prints as requestNo='null'.
     */
    @Override
    public String toString() {
        return "LCAttachmentParam{" +
                "billName='" + billName + '\'' +
                ", billNo='" + billNo + '\'' +
                ", zmcFilterCondition=" + zmcFilterCondition +
                ", attachmentList=" + attachmentList +
                ", template=" + template +
                ", requestNo='" + requestNo + '\'' +
                '}';
    }
}
