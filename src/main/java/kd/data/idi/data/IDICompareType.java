package kd.data.idi.data;

/**
 * Comparison operators of rule scripts.
 */
public enum IDICompareType {
    BOOLEAN_EQUALS, NOT_EQUALS, LARGE, LESS, LARGE_EQUALS, LESS_EQUALS;

    /**
     * Maps an operator text ("==", "!=", "&gt;", "&lt;", "&gt;=", "&lt;=", also "=" and "&lt;&gt;") to its type; null for
     * anything else.
     */
    public static IDICompareType typeToCompareType(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "==":
            case "=":
                return BOOLEAN_EQUALS;
            case "!=":
            case "<>":
                return NOT_EQUALS;
            case ">":
                return LARGE;
            case "<":
                return LESS;
            case ">=":
                return LARGE_EQUALS;
            case "<=":
                return LESS_EQUALS;
            default:
                return null;
        }
    }
}
