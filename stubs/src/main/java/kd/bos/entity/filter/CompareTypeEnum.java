/* Stand-in for the host platform's kd.bos.entity.filter.CompareTypeEnum. */
package kd.bos.entity.filter;

/**
 * The compare types that the plug-in names.
 */
public enum CompareTypeEnum {
    EQUAL("="),
    IN("in"),
    BETWEEN("between"),
    TODAY("today"),
    YESTERDAY("yesterday"),
    /** the value names a field of the checked bill whose value the field must equal */
    FIELDEQUAL("fieldequal"),
    FIELDNOTEQUAL("fieldnotequal");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
