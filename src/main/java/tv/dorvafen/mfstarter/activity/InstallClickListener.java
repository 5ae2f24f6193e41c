/*
 * Dialog button handler that dismisses the dialog, tries to install the APK file at the given path
 * through PackageUtils with the context held in Globals, and then always finishes the dialog
 * activity.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import cn.trinea.android.common.util.PackageUtils;

import java.io.File;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;

class InstallClickListener implements DialogInterface.OnClickListener {
    final AlertDialogActivity activity;
    final String apkPath;

    InstallClickListener(AlertDialogActivity alertDialogActivity, String path) {
        activity = alertDialogActivity;
        apkPath = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        String apkPath = this.apkPath;
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            // Readable by all users (ownerOnly false), so the installer running outside this app
            // can open the file.
            apkFile.setReadable(true, false);
            if(Globals.getContext() == null) {
            	Logger.e("MFLink-AlertDialogActivity", "Context is null");
            } else {
            	PackageUtils.installNormal(Globals.getContext(), apkPath);
            }
        }
        // Runs even when the file is missing or the context is null, so the dialog activity never
        // lingers.
        activity.finish();
    }
}
