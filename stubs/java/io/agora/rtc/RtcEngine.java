// Stand-in for the voice-call SDK (a device and a cloud service that can't be had here): no audio is sent or
// played. It keeps the channel and speakerphone state it is given and answers joinChannel and leaveChannel through
// the event handler on the main looper, as the real engine does once the cloud has answered.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RtcEngine {
    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String channel;
    private boolean speakerphoneEnabled;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /**
     * These monitor, Wi-Fi and headset settings are ignored and always answer 0, where the real
     * engine applies them.
     */
    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorConnectionEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int enableHighPerfWifiMode(boolean enable) {
        return 0;
    }

    public int setPreferHeadset(boolean prefer) {
        return 0;
    }

    public int joinChannel(String key, final String channelName, String optionalInfo, final int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        channel = channelName;
        final long start = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onJoinChannelSuccess(channelName, uid, (int) (SystemClock.elapsedRealtime() - start));
                }
            }
        });
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        channel = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onLeaveChannel();
                }
            }
        });
        return 0;
    }

    /**
     * Muting changes nothing here and always answers 0, whereas the real engine stops sending or
     * playing the named audio.
     */
    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphoneEnabled;
    }
}
