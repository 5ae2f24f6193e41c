/*
 * Blank means null, empty, or only whitespace, such as "  ".
 */
package tv.dorvafen.mfstarter.audio;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || "".equals(s.trim());
    }
}
