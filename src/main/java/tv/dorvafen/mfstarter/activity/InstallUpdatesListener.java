/*
 * Installs pending updates once the user confirms. For each name in MainActivity.pendingUpdates,
 * it maps the name to one of three known APK file names in the files directory. If that file
 * exists, it makes the file world-readable and passes it to PackageUtils.installNormal.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import cn.trinea.android.common.util.PackageUtils;

import java.io.File;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;

class InstallUpdatesListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    InstallUpdatesListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        for (int i = 0; i < this.mainActivity.pendingUpdates.size(); i++) {
            String name = this.mainActivity.pendingUpdates.get(i);
            String apkName;
            // The starter, link launcher and native player names are tested in that order. Any
            // other name hits continue and is neither logged nor installed.
            if (name.equals(Globals.starterName)) {
                apkName = Globals.starterApkName;
            } else if (name.equals(Globals.linkLauncherName)) {
                apkName = Globals.linkLauncherApkName;
            } else if (!name.equals(Globals.nativePlayerName)) {
                continue;
            } else {
                apkName = Globals.nativePlayerApkName;
            }
            Logger.d("MFLink-Main", String.format("%s need install update", name));
            String apkPath = this.mainActivity.getFilesDir().getPath() + "/" + apkName;
            File apkFile = new File(apkPath);
            // A listed update whose APK file is absent is skipped without a log entry.
            if (apkFile.exists()) {
                apkFile.setReadable(true, false);
                // The context is checked again for each entry. A null context only logs, and the
                // loop moves on to the next name.
                if (Globals.getContext() == null) {
                    Logger.e("MFLink-Main", "Context is null");
                } else {
                    PackageUtils.installNormal(Globals.getContext(), apkPath);
                }
            }
        }
    }
}
