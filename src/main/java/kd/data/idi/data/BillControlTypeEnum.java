package kd.data.idi.data;

/**
 * How a result controls the submit of a bill: stop it, ask the user to confirm, or let it pass.
 */
public enum BillControlTypeEnum {
    FORCE("force"),
    CONFIREM("confirm"),
    NOCONTROL("nocontrol");

    private final String type;

    BillControlTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
