// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): runtime-wide settings.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

    public static synchronized void setValue(String key, boolean value) {
        values.put(key, value);
    }

    public static synchronized boolean getValue(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }
}
