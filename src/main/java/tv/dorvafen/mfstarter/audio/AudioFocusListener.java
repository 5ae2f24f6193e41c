package tv.dorvafen.mfstarter.audio;

import android.media.AudioManager;
import android.util.Log;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AgoraVoiceManager manager;

    AudioFocusListener(AgoraVoiceManager managerVal) {
        manager = managerVal;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(manager.LOG_TAG, "OnAudioFocusChangeListener:: focusChange = " + focusChange);
        // A permanent loss abandons focus without muting. A transient loss mutes the local stream,
        // keeping in focusState whether it was muted before.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            manager.audioManager.abandonAudioFocus(this);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            manager.voiceState.setFocusState(manager.voiceState.getLocalMuteState());
            manager.muteLocalAudio(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus unmutes only a stream that was live before the loss.
            if (manager.voiceState.getFocusState() != 1) {
                manager.muteLocalAudio(false);
            }
        }
    }
}
