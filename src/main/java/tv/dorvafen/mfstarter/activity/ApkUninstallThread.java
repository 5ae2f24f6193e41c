/*
 * Runs on a background thread and hands the APK at apkPath to MfLinkUtils.installApk after
 * reporting an uninstall event. It passes false on devices matched by isXiaofeiDevice or
 * isTpvTencentDevice, and true on all others.
 */
package tv.dorvafen.mfstarter.activity;

import tv.dorvafen.mfstarter.statistics.FeedbackReporter;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class ApkUninstallThread extends Thread {
    final String apkPath;
    final BlankApkInstallListener installListener;

    ApkUninstallThread(BlankApkInstallListener blankApkInstallListener, String apkPath) {
        this.installListener = blankApkInstallListener;
        this.apkPath = apkPath;
    }

    @Override
    public void run() {
        Logger.i("MFLink-Main", "Try to uninstall " + this.apkPath);
        // The context check comes before the report. If the context is null, no feedback is sent
        // and no install call is made.
        if (Globals.getContext() == null) {
            Logger.e("MFLink-Main", "Context is null");
            return;
        }
        FeedbackReporter.getInstance().reportUninstall();
        Logger.d("MFLink-Main", "remove apk");
        if (MfLinkUtils.isXiaofeiDevice() || MfLinkUtils.isTpvTencentDevice()) {
            Logger.d("MFLink-Main", "is xiaofei or tpvtencent");
            MfLinkUtils.installApk(this.apkPath, false);
            return;
        }
        Logger.d("MFLink-Main", "is ktctencent or boetencent");
        MfLinkUtils.installApk(this.apkPath, true);
    }
}
