/*
 * Describes the recognition failure of one attachment: the base class holds the error code and
 * description, and this class adds the file name and the template tried.
 * AttachmentTypeEnum.parseAttachment fills it when the reply is empty or its errorCode is not "0".
 */
package kd.data.idi.engine.attachment;

/**
 * 一个附件的识别失败：文件名、（可能的）模板、错误码与描述
 */
public class AIRecognizerErrorInfo extends AIRecognizerResultBase {
    private String fileName;
    private AITemplate template;

    public AIRecognizerErrorInfo() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    @Override
    public String toString() {
        // The request id and the template are left out of this text.
        return "AIRecognizerErrorInfo{" +
                "fileName='" + fileName + '\'' +
                ", errorCode='" + getErrorCode() + '\'' +
                ", description='" + getDescription() + '\'' +
                '}';
    }
}
