/* Stand-in for the host platform's currency format settings (CurrencyFormatObject). */
package kd.bos.entity.format;

public class CurrencyFormatObject {
	private String currencySymbols;
	private String currencyNumber;
	private int minimumFractionDigits;

	public CurrencyFormatObject(String currencySymbols, String currencyNumber, int minimumFractionDigits) {
		this.currencySymbols = currencySymbols;
		this.currencyNumber = currencyNumber;
		this.minimumFractionDigits = minimumFractionDigits;
	}

	public String getCurrencySymbols() {
		return currencySymbols;
	}

	public void setCurrencySymbols(String currencySymbols) {
		this.currencySymbols = currencySymbols;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public int getMinimumFractionDigits() {
		return minimumFractionDigits;
	}

	public void setMinimumFractionDigits(int minimumFractionDigits) {
		this.minimumFractionDigits = minimumFractionDigits;
	}
}
