/*
 * Handles the dialog click on the four device types tested in onClick. It copies a blank APK from
 * the assets into the files directory, makes the copy world-readable, unregisters the service
 * receiver and starts an ApkUninstallThread on the copy. On any other device the click only
 * cancels the dialog.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class BlankApkInstallListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    BlankApkInstallListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        if (MfLinkUtils.isXiaofeiDevice() || MfLinkUtils.isKtcTencentDevice() || MfLinkUtils.isTpvTencentDevice() || MfLinkUtils.isBoeTencentDevice()) {
            // The asset name is built from the channel and subchannel with screenplusApkFormat.
            String assetBlankApk = String.format(Globals.screenplusApkFormat, Globals.channel, Globals.subChannel);
            Logger.d("MFLink-Main", "blank apk: " + assetBlankApk);
            String blankApkPath = this.mainActivity.getFilesDir().getPath() + "/" + Globals.screenplusBlankApkName;
            try {
                this.mainActivity.copyAssetToFile(blankApkPath, assetBlankApk);
                // Passing false as the second argument grants read access to every user, not only
                // the owner. The copy sits in the app's private files directory.
                new File(blankApkPath).setReadable(true, false);
                // The receiver is unregistered before the thread starts, so it is already off when
                // installApk runs.
                MFStarterService.unregisterReceiver();
                new ApkUninstallThread(this, blankApkPath).start();
                // exitSuppressed is set only after the thread starts. A failed copy skips all
                // three steps and only logs.
                this.mainActivity.exitSuppressed = true;
            } catch (IOException e) {
                Logger.i("MFLink-Main", "copy apk from asset to files dir failed");
            }
        }
    }
}
