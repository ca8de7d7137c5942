/*
 * Checks ObjectValueCompareUtil.valueCompare, which compares the left value with the right one
 * under an IDICompareType operator. It covers numbers of mixed types, dates and texts.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.data.idi.data.IDICompareType;

class ObjectValueCompareUtilTest {

	@Test
	void numbersCompareByValueAcrossTypes() {
		// 2 equals 2.00 because numbers compare by value, not by type or scale.
		assertTrue(ObjectValueCompareUtil.valueCompare(2, new BigDecimal("2.00"), IDICompareType.BOOLEAN_EQUALS));
		assertTrue(ObjectValueCompareUtil.valueCompare(3L, 2, IDICompareType.LARGE));
		// As text, "5" would sort after "10", so true here shows that the string is compared as
		// the number 5.
		assertTrue(ObjectValueCompareUtil.valueCompare("5", 10, IDICompareType.LESS_EQUALS));
	}

	@Test
	void datesCompareInTime() {
		Date earlier = new Date(1_700_000_000_000L);
		// This date is 60,000 ms, one minute, after the earlier one.
		Date later = new Date(1_700_000_060_000L);
		assertTrue(ObjectValueCompareUtil.valueCompare(earlier, later, IDICompareType.LESS));
		assertFalse(ObjectValueCompareUtil.valueCompare(earlier, later, IDICompareType.LARGE_EQUALS));
	}

	@Test
	void textsOnlyCompareForEquality() {
		assertTrue(ObjectValueCompareUtil.valueCompare("Hotel", "Hotel", IDICompareType.BOOLEAN_EQUALS));
		assertTrue(ObjectValueCompareUtil.valueCompare("Hotel", "Taxi", IDICompareType.NOT_EQUALS));
		// Ordering operators on texts give false instead of a lexical order, even though "Taxi"
		// comes after "Hotel" alphabetically.
		assertFalse(ObjectValueCompareUtil.valueCompare("Taxi", "Hotel", IDICompareType.LARGE));
		// null on the left gives false even for NOT_EQUALS.
		assertFalse(ObjectValueCompareUtil.valueCompare(null, "Hotel", IDICompareType.NOT_EQUALS));
	}
}
