/*
 * Crosswalk download listener that only logs the URL, content disposition and MIME type when a
 * download starts. It fetches nothing and never uses the activity it holds.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.Context;

import org.xwalk.core.XWalkDownloadListener;

import tv.dorvafen.mfstarter.utils.Logger;

class CrossWalkDownloadListener extends XWalkDownloadListener {
    final CrossWalkActivity crossWalkActivity;

    CrossWalkDownloadListener(CrossWalkActivity crossWalkActivity, Context context) {
        // The context is passed only to the XWalkDownloadListener superclass.
        super(context);
        this.crossWalkActivity = crossWalkActivity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Logger.d("MFLink-CrossWalkActivity", "onDownloadStart : url = " + url + ",contentDisposition = " + contentDisposition + ",mimetype = " + mimetype);
    }
}
