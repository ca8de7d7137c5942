package kd.data.idi.data;

import kd.bos.exception.KDBizException;

/**
 * The kinds of decision; getType() is the code stored in a decision's matchType.
 */
public enum MatchType {
    LINKUP_BILL("LINKUP_BILL"),
    NEWS("NEWS"),
    ALARM("ALARM"),
    GENERALLEDGER("GENERALLEDGER"),
    FUTURE("FUTURE"),
    KEYWORD("KEYWORD"),
    INVOICE("INVOICE"),
    BUDGET("BUDGET"),
    LOGISTICSINFORMATION("LOGISTICSINFORMATION"),
    BILLFLOW("BILLFLOW"),
    STATISTICS("STATISTICS"),
    FASINDEX("FASINDEX"),
    ATTACHMENT("ATTACHMENT");

    private final String type;

    MatchType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the code ignoring case; an unknown code throws, as the executors do.
     */
    public static MatchType convertFromMatchType(String type) {
        for (MatchType e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        throw new KDBizException("not support rule " + type);
    }
}
