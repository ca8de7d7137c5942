/*
 * Holds the parameters of a query for a recognition template's fields: the check method, an entity
 * number and four template ids, each a nullable Long. It is a plain holder with getters and
 * setters and no checks, and AIRecognizerParam extends it so that a recognition request carries
 * the same template choice.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 识别模板字段查询参数：校验方式与所选的模板（有效财务单据模板、自定义模板、识别器或联查模板）
 */
public class AIParam {
    /**
     * AttachmentTypeEnum.getEnum maps RECOGNIZER and CUSTOM to their own constants and any other
     * value, null included, to PRESET.
     */
    private CheckMethodEnum checkMethod;
    private String entityNumber;
    /**
     * The ids are boxed, so each may be null when no template of that kind is set.
     */
    private Long validTemplateId;
    private Long customTemplateId;
    private Long recognizerId;
    /**
     * An id of an idi_lctemplate row, of the kind AttachmentFieldHelper.queryLcTemplateAndField
     * takes to list that template's fields.
     */
    private Long lcTemplateId;

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getValidTemplateId() {
        return validTemplateId;
    }

    public void setValidTemplateId(Long validTemplateId) {
        this.validTemplateId = validTemplateId;
    }

    public Long getCustomTemplateId() {
        return customTemplateId;
    }

    public void setCustomTemplateId(Long customTemplateId) {
        this.customTemplateId = customTemplateId;
    }

    public Long getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(Long recognizerId) {
        this.recognizerId = recognizerId;
    }

    public Long getLcTemplateId() {
        return lcTemplateId;
    }

    public void setLcTemplateId(Long lcTemplateId) {
        this.lcTemplateId = lcTemplateId;
    }
}
