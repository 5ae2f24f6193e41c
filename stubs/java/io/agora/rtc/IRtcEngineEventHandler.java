// Stand-in for the voice-call SDK (a device and a cloud service that can't be had here): the engine's events.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel() {
    }
}
