package kd.data.idi.data.attachment;

/**
 * Type of a recognised attachment field (idi_attachmentfield.fieldtype); the code is the constant's name in
 * lower case.
 */
public enum AttachmentFieldTypeEnum {
    Text, Boolean, Date, BigDecimal;

    /**
     * The type of the code ignoring case; null for an unknown code.
     */
    public static AttachmentFieldTypeEnum convertFieldType(String code) {
        for (AttachmentFieldTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
