/*
 * Maps the two attachment check types to the string codes "0" and "1" that are stored in
 * configuration.
 */
package kd.data.idi.data.attachment;

/**
 * 附件识别配置校验类型
 */
public enum  CheckAttachmentTypeEnum {
    /**
     * 检查附件存在
     */
    CHECKEXISTS ("0"),
    /**
     * 校验附件内容
     */
    CHECKBILLCONTENT ("1");

    private final String type;

    CheckAttachmentTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact code match: "1" gives CHECKBILLCONTENT, while null or any other string gives null.
     */
    public static CheckAttachmentTypeEnum convertFromMatchType(String type) {
        if (type != null) {
            for (CheckAttachmentTypeEnum e : CheckAttachmentTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
