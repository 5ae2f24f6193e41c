/*
 * Handler for the Crosswalk activity whose switch has no cases, so every message it gets is
 * ignored.
 */
package tv.dorvafen.mfstarter.activity;

import android.os.Handler;
import android.os.Message;

class CrossWalkHandler extends Handler {
    final CrossWalkActivity crossWalkActivity;

    CrossWalkHandler(CrossWalkActivity crossWalkActivity) {
        this.crossWalkActivity = crossWalkActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        }
    }
}
