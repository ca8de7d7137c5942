package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.ParamFactory;

/**
 * Whether the news check has been switched on together with its data-security disclaimer.
 */
public class IDIDisclaimerUtil {

    /** Key in idi_param_config; the value "true" means the disclaimer has been accepted. */
    public static final String DISCLAIMER_KEY = "news_disclaimer";

    /**
     * Read from the stored setting on every call (not cached), so switching it off takes effect at
     * once. Off unless the setting is "true".
     */
    public static boolean disclaimerStatus() {
        DynamicObject param = ParamFactory.getParam(DISCLAIMER_KEY);
        return param != null && "true".equals(param.getString("param_val"));
    }
}
