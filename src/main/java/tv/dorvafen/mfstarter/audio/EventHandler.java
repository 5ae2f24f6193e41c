/*
 * Listener base for voice events; onJoinChannelSuccess gets the channel, the uid and the join time
 * in milliseconds, as RtcEventHandler logs them.
 */
package tv.dorvafen.mfstarter.audio;

/**
 * Gets the voice engine's events from RtcEventHandler once added to it; each does nothing unless
 * overridden.
 */
public abstract class EventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel() {
    }
}
