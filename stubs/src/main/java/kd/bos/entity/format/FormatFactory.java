/* Stand-in for the host platform's FormatFactory: decimal formats on java.text.DecimalFormat. */
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;

public class FormatFactory {
	private static final String GROUPING = "###,###,###";

	public static IFormat get(FormatTypes type) {
		return new DecimalFormats(type);
	}

	private static class DecimalFormats implements IFormat {
		private final FormatTypes type;

		DecimalFormats(FormatTypes type) {
			this.type = type;
		}

		public Format getCurrencyFormat(String pattern, String symbol, int digits) {
			String prefix = symbol == null || symbol.trim().isEmpty() ? "" : "'" + symbol.replace("'", "''") + "'";
			DecimalFormat format = new DecimalFormat(prefix + integerPattern(pattern));
			format.setMinimumFractionDigits(digits);
			format.setMaximumFractionDigits(digits);
			format.setRoundingMode(RoundingMode.HALF_UP);
			return format;
		}

		public Format getNumberFormat(String pattern, int minimumFractionDigits, int maximumFractionDigits) {
			DecimalFormat format = new DecimalFormat(integerPattern(pattern));
			format.setMinimumFractionDigits(minimumFractionDigits);
			format.setMaximumFractionDigits(Math.max(minimumFractionDigits, maximumFractionDigits));
			format.setRoundingMode(RoundingMode.HALF_UP);
			return format;
		}

		public Format getFormat(FormatObject formatObject) {
			if (type == FormatTypes.Currency) {
				CurrencyFormatObject currency = formatObject.getCurrencyFormat();
				String symbol = currency.getCurrencySymbols();
				if (symbol == null || symbol.trim().isEmpty()) {
					symbol = currency.getCurrencyNumber();
				}
				return getCurrencyFormat(GROUPING, symbol, currency.getMinimumFractionDigits());
			}
			return getNumberFormat(GROUPING, formatObject.getMinimumNumberFractionDigits(),
					formatObject.getMaximumNumberFractionDigits());
		}

		public String formatZeroPos(String text, BigDecimal value, CurrencyFormatObject currencyFormat) {
			return text;
		}

		/** "###,###,###" shows a zero integer part as "0". */
		private static String integerPattern(String pattern) {
			String p = pattern == null || pattern.isEmpty() ? GROUPING : pattern;
			return p.endsWith("#") ? p.substring(0, p.length() - 1) + "0" : p;
		}
	}
}
