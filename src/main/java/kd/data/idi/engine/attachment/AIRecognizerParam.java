/*
 * Extends the template choice of AIParam with what a recognition run needs: the bill's
 * attachments, its name and number, the template fields that rules read for each joint-query
 * template, and the lock details. It is a mutable holder handed to IAttachmentService.recognizer,
 * and no field is checked or given a default, so each may be null.
 */
package kd.data.idi.engine.attachment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.data.idi.util.Pair;

/**
 * 附件识别参数：模板参数之外，还有单据的附件、单据名称与编号、联查模板字段，以及锁信息
 */
public class AIRecognizerParam extends AIParam {
    /**
     * The attachments to recognise, each carrying its file path and its extension.
     */
    private List<Attachment> attachmentList;
    /**
     * key：联查模板id，value：规则读取的模板字段
     */
    private Map<Long, Set<String>> lcTemplateFieldMap;
    /**
     * key：是否使用分布式锁（并行执行），value：联查请求号（执行的 traceId）
     */
    private Pair<Boolean, String> lockMessage;
    /**
     * Bill name and number travel with the attachments so that results and messages can name the
     * bill.
     */
    private String billName;
    private String billNo;

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    public Pair<Boolean, String> getLockMessage() {
        return lockMessage;
    }

    public void setLockMessage(Pair<Boolean, String> lockMessage) {
        this.lockMessage = lockMessage;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
