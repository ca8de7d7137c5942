package kd.data.idi.data;

/**
 * How a linked-bill decision finds the bills to compare: the bill itself, its upstream bills, its downstream
 * bills, or bills whose fields equal the configured fields of the bill.
 */
public enum Relation {
    SELF, BOTP, LINKDOWN, CUSTOM
}
