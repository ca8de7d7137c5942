/*
 * Pairs the image number with the invoice number of one invoice whose recognition failed. Both are
 * plain strings, null until set, and the class has no logic.
 */
package kd.data.idi.data;

/**
 * An invoice whose recognition failed.
 */
public class InvoiceFailureEntity {
    private String imageNumber;
    private String invoiceNo;

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String imageNumber) {
        this.imageNumber = imageNumber;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
