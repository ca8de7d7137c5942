/*
 * Maps the text codes of invoice recognition to four constants, and each constant to a message
 * loaded through ResManager in the current language. typeToCloudCodeType turns a stored code into
 * a constant, and getErrorMessage turns a constant into text.
 */
package kd.data.idi.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error codes of invoice recognition (task_invoicemaintain.errorcode). An unknown code is OTHER.
 */
public enum InvoiceCloudCodeType {
    NOT_INVOICE("1001"),
    UNCLEAR("1002"),
    CHECK_FAILED("1003"),
    OTHER("9999");

    private final String errorCode;

    InvoiceCloudCodeType(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * OTHER takes the default branch, so any constant without its own case also gets the generic
     * failure message.
     */
    public String getErrorMessage() {
        switch (this) {
            case NOT_INVOICE:
                return ResManager.loadKDString("影像不是发票", "InvoiceCloudCodeType_0", "data-idi-core");
            case UNCLEAR:
                return ResManager.loadKDString("发票影像不清晰", "InvoiceCloudCodeType_1", "data-idi-core");
            case CHECK_FAILED:
                return ResManager.loadKDString("发票查验失败", "InvoiceCloudCodeType_2", "data-idi-core");
            default:
                return ResManager.loadKDString("发票识别失败", "InvoiceCloudCodeType_3", "data-idi-core");
        }
    }

    /**
     * Scans values() in declaration order and compares each stored code with equals. A null or
     * unmatched code such as "1004" falls through to OTHER, and "9999" also ends at OTHER.
     */
    public static InvoiceCloudCodeType typeToCloudCodeType(String errorCode) {
        for (InvoiceCloudCodeType e : values()) {
            if (e.errorCode.equals(errorCode)) {
                return e;
            }
        }
        return OTHER;
    }
}
