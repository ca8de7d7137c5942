/* Stand-in for the host platform's format kinds (FormatTypes). */
package kd.bos.entity.format;

public enum FormatTypes {
	Currency, Number
}
