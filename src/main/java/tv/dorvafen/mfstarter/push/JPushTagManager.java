/*
 * Holds the push tags and alias in static fields shared across the process. The setters replace
 * the stored values and log an error when no global context exists, but the values are stored
 * either way.
 */
package tv.dorvafen.mfstarter.push;

import android.util.Log;

import java.util.HashSet;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;

public class JPushTagManager {
    private static HashSet<String> tags = new HashSet<>();
    private static String alias = "";

    public static void setTags(HashSet<String> newTags) {
        if (newTags != null) {
            // Copying first keeps this working when newTags is the set that getTags returned.
            // Without the copy, clearing the live set would empty the source before it is read
            // back.
            HashSet<String> copy = new HashSet<>(newTags);
            tags.clear();
            for (String tag : copy) {
                tags.add(tag);
            }
            if (Globals.getContext() == null) {
                Logger.e("MFLink-JPushTagManager", "Context is null");
            }
        }
    }

    public static void setAlias(String alias) {
        // A null alias is ignored and the previous alias is kept; clearTagsAndAlias is what resets
        // it to empty.
        if (alias == null) {
            Log.d("MFLink-JPushTagManager", "set alias with null!");
            return;
        }
        JPushTagManager.alias = alias;
        if (Globals.getContext() == null) {
            Logger.e("MFLink-JPushTagManager", "setAlias failed, Context is null");
        }
    }

    public static String getAlias() {
        return alias;
    }

    public static void clearTagsAndAlias() {
        alias = "";
        tags.clear();
        if (Globals.getContext() == null) {
            Logger.e("MFLink-JPushTagManager", "Context is null");
        }
    }

    /**
     * Returns the live set, so any change the caller makes alters the stored tags.
     */
    public static HashSet<String> getTags() {
        return tags;
    }
}
