/* Stand-in for the host platform's KDDateUtils (weeks start on Monday). */
package kd.bos.service;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {
	public static Date today() {
		return toDate(LocalDate.now());
	}

	public static Date addDays(Date date, int n) {
		return add(date, Calendar.DAY_OF_MONTH, n);
	}

	public static Date addWeeks(Date date, int n) {
		return add(date, Calendar.WEEK_OF_YEAR, n);
	}

	public static Date addMonths(Date date, int n) {
		return add(date, Calendar.MONTH, n);
	}

	public static Date addYears(Date date, int n) {
		return add(date, Calendar.YEAR, n);
	}

	/** Monday 00:00 of the week n weeks from this one. */
	public static Date getTheWeekStart(int n) {
		return toDate(LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(n));
	}

	/** The first instant after that week (the next Monday 00:00), for half-open ranges. */
	public static Date getTheWeekEnd(int n) {
		return getTheWeekStart(n + 1);
	}

	/** The first day 00:00 of the month n months from this one. */
	public static Date getTheMonthStart(int n) {
		return toDate(LocalDate.now().withDayOfMonth(1).plusMonths(n));
	}

	/** The first instant after that month, for half-open ranges. */
	public static Date getTheMonthEnd(int n) {
		return getTheMonthStart(n + 1);
	}

	private static Date add(Date date, int field, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, n);
		return c.getTime();
	}

	private static Date toDate(LocalDate d) {
		return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
