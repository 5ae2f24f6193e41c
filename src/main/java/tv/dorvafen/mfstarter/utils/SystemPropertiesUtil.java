/*
 * Reads and writes Android system properties by looking up the static methods of
 * android.os.SystemProperties through reflection. Each public method resolves its Method on first
 * use, caches it in a static field and invokes it with a null receiver. On any exception it logs
 * the error and falls back to the caller's default, or does nothing when setting.
 */
package tv.dorvafen.mfstarter.utils;

import java.lang.reflect.Method;

public class SystemPropertiesUtil {

    static private Method getMethod = null;
    static private Method getIntMethod = null;
    static private Method reservedMethod = null;
    static private Method spareMethod = null;
    static private Method setPropertyMethod = null;

    public static int getInt(String prop, int defaultValue) {
        int val = defaultValue;
        try {
            // The lookup runs only on the first call; later calls reuse the cached Method.
            if (getIntMethod == null) {
                getIntMethod = Class.forName("android.os.SystemProperties")
                        .getMethod("getInt", String.class, int.class);
            }
            // A null receiver works because the target is static; passing defaultValue lets the
            // platform method return it when the property is unset.
            val = (Integer) getIntMethod.invoke(null, prop, defaultValue);
        } catch (Exception e) {
            Logger.e("MFLink-SystemPropsInvoke", "get int system property failed, " + e.toString());
        }

        // Still defaultValue if the lookup or the invoke threw.
        return val;
    }

    public static String getProperty(String prop, String defaultValue) {
        String val = defaultValue;
        try {
            if (getMethod == null) {
                getMethod = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
            }
            val = (String) getMethod.invoke(null, prop, defaultValue);
        } catch (Exception e) {
            Logger.e("MFLink-SystemPropsInvoke", "get system property failed, " + e.toString());
        }

        return val;
    }

    public static void setProperty(String prop, String value){
        Logger.d("MFLink-SystemPropsInvoke", "set system property: " + prop + " with value: " + value);
        try {
            if (setPropertyMethod == null) {
                setPropertyMethod = Class.forName("android.os.SystemProperties")
                        .getMethod("set", String.class, String.class);
            }
            // Failures are only logged, so callers cannot tell whether the value was set.
            setPropertyMethod.invoke(null, prop, value);
        } catch (Exception e) {
            Logger.e("MFLink-SystemPropsInvoke", "set system property failed, " + e.toString());
        }
    }
}
