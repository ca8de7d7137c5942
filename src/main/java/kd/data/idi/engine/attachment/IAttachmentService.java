package kd.data.idi.engine.attachment;

import java.util.List;

/**
 * 附件识别服务：查询模板可识别的字段，识别单据附件
 *
 * @param <T> 识别结果类型
 */
public interface IAttachmentService<T> {

    /**
     * 查询识别模板的字段（规则设计器中可选的字段）
     */
    List<AttachmentField> queryTemplateField(AIParam fieldQueryParam);

    /**
     * 识别参数中的附件
     */
    T recognizer(AIRecognizerParam param);
}
