/*
 * Receives the RongIM connection status changes that ConnectionStatusHandler passes to listeners
 * added through RongIMManager.addStatusListener.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

public interface ConnectionStatusCallback {
    void onStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);
}
