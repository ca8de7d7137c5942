/* Stand-in for the host platform's user format settings (FormatObject): currency and number. */
package kd.bos.entity.format;

public class FormatObject {
	private final CurrencyFormatObject currencyFormat;
	/** Fraction digits of a plain number: at least, at most. */
	private final int minimumNumberFractionDigits;
	private final int maximumNumberFractionDigits;

	public FormatObject(CurrencyFormatObject currencyFormat, int minimumNumberFractionDigits,
			int maximumNumberFractionDigits) {
		this.currencyFormat = currencyFormat;
		this.minimumNumberFractionDigits = minimumNumberFractionDigits;
		this.maximumNumberFractionDigits = maximumNumberFractionDigits;
	}

	public CurrencyFormatObject getCurrencyFormat() {
		return currencyFormat;
	}

	int getMinimumNumberFractionDigits() {
		return minimumNumberFractionDigits;
	}

	int getMaximumNumberFractionDigits() {
		return maximumNumberFractionDigits;
	}
}
