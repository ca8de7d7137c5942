/* Stand-in for the host platform's date-time formula field class; the plug-in borrows its logger. */
package kd.bos.form.field;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateTimeFormula {
	public static Log logger = LogFactory.getLog(DateTimeFormula.class);
}
