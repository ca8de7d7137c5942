/* Stand-in for the host platform's BillEntityType: a bill, with its bill-number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	private final String billNo;

	public BillEntityType(String name, String displayName, String billNo) {
		super(name, displayName);
		this.billNo = billNo;
	}

	public String getBillNo() {
		return billNo;
	}
}
