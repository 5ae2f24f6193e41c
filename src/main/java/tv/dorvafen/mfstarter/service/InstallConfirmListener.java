/*
 * Confirm-button handler of an update dialog. It closes the dialog and clears the service's
 * updateDialog field. If the APK file still exists, it hands the file to
 * PackageUtils.installNormal with the global context. A missing file or a null context ends the
 * click without installing.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

import cn.trinea.android.common.util.PackageUtils;

import java.io.File;

import tv.dorvafen.mfstarter.utils.Logger;

class InstallConfirmListener implements DialogInterface.OnClickListener {
    final MFStarterService service;
    final String apkPath;

    InstallConfirmListener (MFStarterService starterService, String path) {
        service = starterService;
        apkPath = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        service.updateDialog = null;
        File file = new File(apkPath);
        if (file.exists()) {
            // the installer must be able to read the package file
            file.setReadable(true, false);
            if (Globals.getContext() == null) {
                Logger.e("MFLink-ServerService", "Context is null");
                return;
            } else {
                PackageUtils.installNormal(Globals.getContext(), apkPath);
            }
        }
    }
}
