// Stand-in for the trinea utility library (not served for the JVM): the package calls the app makes.
package cn.trinea.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.io.File;

public class PackageUtils {

    /** Asks the platform's package installer to install the file; false when the file is not there. */
    public static boolean installNormal(Context context, String filePath) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Installs through the platform's installer; returns 1 when the request went out, else a negative code. */
    public static int install(Context context, String filePath) {
        // Only installNormal is tried here, whereas the library's install first tries a silent
        // install when the app is a system application or the device grants root.
        return installNormal(context, filePath) ? 1 : -3;
    }

    public static boolean isSystemApplication(Context context) {
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
