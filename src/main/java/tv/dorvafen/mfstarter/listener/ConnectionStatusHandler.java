/*
 * Records each RongIM connection status change on RongIMManager, where getConnectionStatus reads
 * it. It then passes the status to every registered status listener in the order they were added.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

class ConnectionStatusHandler implements RongIMClient.ConnectionStatusListener {
    final RongIMManager manager;

    ConnectionStatusHandler(RongIMManager parent) {
        this.manager = parent;
    }


    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // The status is stored before any listener runs, so a listener that calls
        // getConnectionStatus sees the new value.
        manager.mConnectionStatus = connectionStatus;

        if(manager.statusListeners != null) {
            for (int i = 0; i < manager.statusListeners.size(); i++) {
                ConnectionStatusCallback l = manager.statusListeners.get(i);

                l.onStatusChanged(connectionStatus);
            }
        }
    }
}
