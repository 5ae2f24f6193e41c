/*
 * Logs each join and leave callback from the voice engine and then passes it on to the added
 * EventHandlers. Handlers can be added from any thread, and there is no way to remove one.
 */
package tv.dorvafen.mfstarter.audio;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The voice engine's event handler: passes each event on to the handlers added to it, in the order
 * they were added.
 */
public class RtcEventHandler extends IRtcEngineEventHandler {
    private static final String LOG_TAG = "RtcEventHandler";
    /**
     * Copy-on-write list: each event loops over a snapshot, so a handler added during dispatch
     * only gets later events, and a handler added twice runs twice.
     */
    private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    public RtcEventHandler(Context context) {
    }

    public void addHandler(EventHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.i(LOG_TAG, "joined channel " + channel + " as " + uid + " in " + elapsed + " ms");
        for (EventHandler handler : handlers) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel() {
        Log.i(LOG_TAG, "left channel");
        for (EventHandler handler : handlers) {
            handler.onLeaveChannel();
        }
    }
}
