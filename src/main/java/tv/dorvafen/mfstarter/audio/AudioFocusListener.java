package tv.dorvafen.mfstarter.audio;

import android.media.AudioManager;
import android.util.Log;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AgoraVoiceManager manager;

    AudioFocusListener(AgoraVoiceManager managerVal) {
        manager = managerVal;
    }

    @Override
    public void onAudioFocusChange(int i) {
        Log.i(manager.LOG_TAG, "OnAudioFocusChangeListener:: focusChange = " + i);
        // A permanent loss abandons focus without muting. A transient loss mutes the local stream.
        if (i == AudioManager.AUDIOFOCUS_LOSS) {
            manager.audioManager.abandonAudioFocus(this);
        } else if (i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            manager.muteLocalAudio(true);
        } else if (i == AudioManager.AUDIOFOCUS_GAIN) {
            // focusState has no setter and stays 0, so regaining focus always unmutes.
            if (manager.voiceState.getFocusState() != 1) {
                manager.muteLocalAudio(false);
            }
        }
    }
}
