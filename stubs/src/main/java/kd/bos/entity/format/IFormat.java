/* Stand-in for the host platform's formatter of one format kind (IFormat). */
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.text.Format;

public interface IFormat {
	/** Grouping pattern such as "###,###,###", symbol in front, exactly digits fraction digits. */
	Format getCurrencyFormat(String pattern, String symbol, int digits);

	/** Grouping pattern, between minimumFractionDigits and maximumFractionDigits fraction digits. */
	Format getNumberFormat(String pattern, int minimumFractionDigits, int maximumFractionDigits);

	/** The format of this kind that the user's settings give. */
	Format getFormat(FormatObject formatObject);

	/** Adjusts the display of a zero amount; the stand-in has no such setting and keeps the text. */
	String formatZeroPos(String text, BigDecimal value, CurrencyFormatObject currencyFormat);
}
