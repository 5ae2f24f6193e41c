/*
 * Background thread that installs the APK at the given path through MfLinkUtils.installApk, with
 * false as the second argument. It logs and returns without installing when the global context is
 * null.
 */
package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class InstallUpdateThread extends Thread {
	
	
    final MFStarterService service;
    final String apkPath;

    InstallUpdateThread (MFStarterService starterService, String path) {
        service = starterService;
        apkPath = path;
    }

    @Override
    public void run() {
        Logger.i("MFLink-ServerService", "installUpdateForStarter: Try to install " + apkPath);
        if (Globals.getContext() == null) {
            Logger.e("MFLink-ServerService", "Context is null");
            return;
        } else {
        	MfLinkUtils.installApk(apkPath, false);
        }
    }
}
