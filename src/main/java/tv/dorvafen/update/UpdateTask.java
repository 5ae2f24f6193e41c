/*
 * Runs one update check off the calling thread. It first removes a stale downloaded apk, then
 * requests update info. On failure it schedules a retry ten seconds later; otherwise it clears the
 * busy flag, parses the reply and, when an update with a URL is offered, starts the download into
 * the configured paths.
 */
package tv.dorvafen.update;

import android.util.Log;

import java.io.File;
import java.util.Timer;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;

class UpdateTask extends Thread {
    /** one timer for the retries of every check */
    private static final Timer RETRY_TIMER = new Timer(true);

    final UpdateChecker owner;

    UpdateTask(UpdateChecker o) { owner = o; }

    @Override
    public void run() {
        // delete last downloaded apk
        if (owner.getLocalVersionCode() <= owner.getVersionCode()) {
            if (owner.destApkPath != null && !owner.destApkPath.isEmpty()) {
                File toDelete = new File(owner.destApkPath);
                if (toDelete.exists()) {
                    toDelete.delete();
                }
            }
        }

        // if the request fails, try again ten seconds later, up to 60 times.
        String strUpdateInfo = owner.requestUpdateInfo();
        // Once retryCount reaches 60, a null reply falls through: the flag is cleared and
        // parseUpdateResult(null) returns false, which ends the chain. Until then updateInProgress
        // stays 1, so other checkUpdate calls are refused while the retry waits.
        if (strUpdateInfo == null && owner.retryCount < 60) {
            Logger.d("MFLink-ActionUpdate", "checkUpdateByDorvafen, get update info failed! try again later. " + owner.retryCount);
            owner.retryCount++;
            RETRY_TIMER.schedule(new UpdateRetryTask(this), 10 * 1000);
            return;
        }
        UpdateChecker.updateInProgress = 0;

        if (!owner.parseUpdateResult(strUpdateInfo)) {
            Log.d("MFLink-ActionUpdate", "checkUpdateByDorvafen parseResult failed, can't update.");
            return;
        }

        if (owner.rtCode == 0) {
            Log.d("MFLink-ActionUpdate", "checkUpdateByDorvafen reCode is 0, needn't update ");
            return;
        }

        if (owner.updateUrl != null && !owner.updateUrl.isEmpty() && !owner.tmpApkPath.isEmpty() && !owner.destApkPath.isEmpty()) {
            Log.d("MFLink-ActionUpdate", "checkUpdateByDorvafen doUpdateJustCopy updateUrl: " + owner.updateUrl
                    + " tmpApkPath:" + owner.tmpApkPath + " destApkPath:" + owner.destApkPath);
            if (Globals.getContext() == null) {
                Logger.e("MFLink-ActionUpdate", "Context is null");
                return;
            }
            // Uses the global Context rather than the checker's own, so setContext alone does not
            // enable the download.
            owner.downloader.start(Globals.getContext(), owner.updateUrl, owner.tmpApkPath, owner.destApkPath, false);
        } else {
            Log.e("MFLink-ActionUpdate", "checkUpdateByDorvafen something is wrong, can't update.");
        }
    }
}
