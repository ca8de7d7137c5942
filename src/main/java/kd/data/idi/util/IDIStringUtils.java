package kd.data.idi.util;

/**
 * String helpers of the plug-in.
 */
public class IDIStringUtils {
    private IDIStringUtils() {
    }

    /**
     * The name under which rule scripts read the fields recognised with an LC template: the scripts write
     * "&lt;prefix&gt;_billObj.&lt;field&gt;", as they do for bills.
     */
    public static String templatePrefixNoBillObj(String templateId) {
        return "lctemplate_" + templateId;
    }
}
