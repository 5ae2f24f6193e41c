/*
 * Controls voice calls through the application's RTC engine: it stores a key, joins and leaves
 * channels, mutes local or remote audio and switches between speaker and earpiece, recording each
 * setting in a VoiceState that getState reads back. Calls must come in order: construct with a
 * non-null application and AudioManager, then createEngine with a non-blank key, then joinChannel.
 * The mute and output methods skip the engine call when getRtcEngine returns null but still update
 * the stored state. Audio focus is requested through the AudioManager with the shared
 * AudioFocusListener and released in leaveChannel.
 */
package tv.dorvafen.mfstarter.audio;

import android.media.AudioManager;
import android.util.Log;

import tv.dorvafen.mfstarter.MFStarterApplication;

public class AgoraVoiceManager {

    /**
     * Package-visible because AudioFocusListener logs with this tag.
     */
    String LOG_TAG = "AgoraVoideSDKManager";
    private String sdkVersion = "0.1";
    private MFStarterApplication application;
    private String appKey = null;
    /**
     * Package-visible so AudioFocusListener can abandon focus directly; when null,
     * requestAudioFocus returns false and abandonAudioFocus does nothing.
     */
    AudioManager audioManager;
    /**
     * Shared with AudioFocusListener, which saves the local mute state into focusState and reads
     * it back.
     */
    VoiceState voiceState = new VoiceState();

    public AgoraVoiceManager(MFStarterApplication app, AudioManager manager) {
        initialize(app, manager);
    }

    // 0: join, 1: local mute, 2: focus, 3: speaker, 4: remote mute; -1 for any other key
    public int getState(int key) {
        // Values are the 0/1 flags stored by the setters below; for example, getState(3) returns 1
        // after setAudioOutput(1).
        int res = -1;
        switch (key) {
            case 0:
                res = voiceState.getJoinState();
                break;
            case 1:
                res = voiceState.getLocalMuteState();
                break;
            case 2:
                res = voiceState.getFocusState();
                break;
            case 3:
                res = voiceState.getSpeakerState();
                break;
            case 4:
                res =  voiceState.getRemoteMuteState();
                break;
            default:
                res = -1;
        }
        return  res;
    }

    public int muteLocalAudio(boolean mute) {
        MFStarterApplication app = getApplication();
        // The flag is stored before the engine check, so getState(1) reflects the request even
        // when no engine exists.
        if (mute) {
            voiceState.setLocalMuteState(1);
        } else {
            voiceState.setLocalMuteState(0);
        }
        if (app.getRtcEngine() != null) {
            app.getRtcEngine().muteLocalAudioStream(mute);
        }
        return voiceState.getLocalMuteState();
    }

    public void muteRemoteAudioStream(int uid, boolean mute) {
        MFStarterApplication app = getApplication();
        if (app.getRtcEngine() != null) {
            app.getRtcEngine().muteRemoteAudioStream(uid, mute);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        MFStarterApplication app = getApplication();
        if (app.getRtcEngine() != null) {
            app.getRtcEngine().muteAllRemoteAudioStreams(mute);
        }
        // The remote flag is stored after the engine call and whether or not an engine exists.
        if (mute) {
            voiceState.setRemoteMuteState(1);
        } else {
            voiceState.setRemoteMuteState(0);
        }
    }

    public int setAudioOutput(int out) {
        // Only 1 selects the speaker; any other value, such as 0 or 2, selects the earpiece and
        // stores 0.
        if (out == 1) {
            Log.i(LOG_TAG, "Set audio output to speaker");
            MFStarterApplication app = getApplication();
            if (app.getRtcEngine() != null) {
                app.getRtcEngine().setEnableSpeakerphone(true);
            }
            voiceState.setSpeakerState(1);
        } else {
            Log.i(LOG_TAG, "Set audio output to earpiece");
            MFStarterApplication app = getApplication();
            if (app.getRtcEngine() != null) {
                app.getRtcEngine().setEnableSpeakerphone(false);
            }
            voiceState.setSpeakerState(0);
        }
        return voiceState.getSpeakerState();
    }

    public void setAudioManager(AudioManager manager) {
        this.audioManager = manager;
    }

    public void setApplication(MFStarterApplication app) {
        this.application = app;
    }

    public void initialize(MFStarterApplication app, AudioManager manager) {
        // On an early return, application and audioManager stay unset and no event handler is
        // registered.
        if (app == null || manager == null) {
            Log.w(LOG_TAG, "MFStarterApplication or AudioManager or key is empty!");
            return;
        }
        setApplication(app);
        setAudioManager(manager);
        // Must follow setApplication, because addEventHandler reaches the handler list through
        // getApplication().
        addEventHandler(eventHandler);
    }

    // Create RtcEngine in this method.
    public boolean createEngine(String key) {
        // isBlank rejects null, empty and whitespace-only keys, so appKey keeps its previous
        // value.
        if (StringUtils.isBlank(key)) {
            Log.w(LOG_TAG, "createEngine::Key is empty!");
            return false;
        }
        appKey = key;
        MFStarterApplication app = getApplication();
        // joinChannel refuses to run until a non-blank key has been stored in appKey here.
        app.initRtcEngine(appKey);
        return true;
    }
    private int engineState = 0;

    // Registers the handler with the application's event handler.
    public void addEventHandler(EventHandler handler) {
        getApplication().getEventHandler().addHandler(handler);
    }



    // You need to know the channelName and uid as the prerequisite conditions of invoking this
    // method.
    public boolean joinChannel(String channelName, String optionalInfo, int uid, boolean setAudioFocus) {
        if (StringUtils.isBlank(channelName) || StringUtils.isBlank(appKey)) {
            Log.w(LOG_TAG, "Channel ID or key is empty!");
            return false;
        }
        // Rejoining first leaves the current channel, which also abandons focus and resets the
        // join state to 0.
        if (voiceState.getJoinState() == 1) {
            leaveChannel();
        }
        // The channel details are stored before the engine check, so they are overwritten even
        // when the method then returns false.
        voiceState.setChannelName(channelName);
        voiceState.setOptionalInfo(optionalInfo);
        voiceState.setUid(uid);

        MFStarterApplication app = getApplication();
        if (app.getRtcEngine() != null) {
            app.getRtcEngine().setPreferHeadset(true);

            boolean speakerphoneBeforeJoin = app.getRtcEngine().isSpeakerphoneEnabled();
            Log.d(LOG_TAG, "isSpeakerphoneEnabled: " + speakerphoneBeforeJoin);

            Log.d(LOG_TAG, "before join channel");
            if (setAudioFocus) {
                // If focus is refused, nothing is joined and the join state stays 0, even if an
                // earlier channel was just left above.
                if (!requestAudioFocus()) {
                    Log.w(LOG_TAG, "failed to acquire audio focus");
                    return false;
                }
                app.getRtcEngine().joinChannel(appKey, channelName,
                        optionalInfo, uid);
            } else {
                app.getRtcEngine().joinChannel(appKey, channelName,
                        optionalInfo, uid);
            }
            Log.d(LOG_TAG, "after join channel");
            // Every successful join forces speaker output, so speakerState becomes 1 whatever
            // setAudioOutput chose earlier.
            setAudioOutput(1);
            boolean speakerphoneAfterJoin = app.getRtcEngine().isSpeakerphoneEnabled();
            Log.d(LOG_TAG, "isSpeakerphoneEnabled: " + speakerphoneAfterJoin);
            // The join state is set to 1 without checking the return value of the engine's
            // joinChannel.
            voiceState.setJoinState(1);
            return true;
        }
        // Reached only when there is no engine; nothing is joined.
        return false;
    }

    public void leaveChannel() {
        MFStarterApplication app = getApplication();
        Log.d(LOG_TAG, "before leave channel");
        if (app.getRtcEngine() != null) {
            app.getRtcEngine().leaveChannel();
        }
        // Focus is abandoned even when it was never requested, as when joining with setAudioFocus
        // false.
        abandonAudioFocus();
        voiceState.setJoinState(0);
        Log.d(LOG_TAG, "after leave channel");
    }

    /**
     * Asks for transient, duckable focus on the voice-call stream: a grant returns true, a failure
     * returns false, and any other result throws IllegalAccessError.
     */
    boolean requestAudioFocus() {
        if (audioManager == null) {
            return false;
        }
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                return false;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                Log.i(LOG_TAG, "requestAudioFocus::AUDIOFOCUS_REQUEST_GRANTED");
                return true;
            default:
                throw new IllegalAccessError("Trespass");
        }
    }

    void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        Log.i(LOG_TAG, "abandonAudioFocus");
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * The same listener instance is passed to both the request and the abandon call, so abandoning
     * releases the focus that was requested.
     */
    AudioFocusListener audioFocusListener = new AudioFocusListener(this);

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor's call to initialize registers it.
     */
    private EventHandler eventHandler = new ManagerEventHandler(this);

    public MFStarterApplication getApplication() {
        return application;
    }
}
