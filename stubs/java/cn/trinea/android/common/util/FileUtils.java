// Stand-in for the trinea utility library (not served for the JVM): moves a file.
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Moves src to dest, replacing dest; copies and deletes when a rename can't cross file systems. */
    public static void moveFile(String src, String dest) {
        File from = new File(src);
        File to = new File(dest);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        to.delete();
        if (from.renameTo(to)) {
            return;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        from.delete();
    }
}
