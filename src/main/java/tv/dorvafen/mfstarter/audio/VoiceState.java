/*
 * Plain holder for one voice session's settings, written and read by AgoraVoiceManager and
 * AudioFocusListener. The flags are ints where 1 means joined, muted or speaker, and 0 means the
 * opposite. The setters store any int without checking it.
 */
package tv.dorvafen.mfstarter.audio;

import java.util.HashMap;

public class VoiceState {

    private static String TAG = "AgoraVoiceState";
    private int uid = 0;
    private String channelName = "", optionalInfo = "";
    /**
     * Every flag starts at 0, so a new state reads as not joined, unmuted and on the earpiece.
     * focusState holds the local mute flag saved when focus is lost for a while.
     */
    private int joinState = 0, remoteMuteState = 0, localMuteState = 0, focusState = 0;
    private int speakerState = 0;
    private HashMap<Integer, Integer> volumeMap = new HashMap<>();

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setOptionalInfo(String optionalInfo) {
        this.optionalInfo = optionalInfo;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setJoinState(int state) {
        this.joinState = state;
    }

    public void setRemoteMuteState(int remoteMuteState) {
        this.remoteMuteState = remoteMuteState;
    }

    public void setLocalMuteState(int localMuteState) {
        this.localMuteState = localMuteState;
    }

    public void setFocusState(int focusState) {
        this.focusState = focusState;
    }

    public void setSpeakerState(int speakerState) {
        this.speakerState = speakerState;
    }

    public int getJoinState() {
        return joinState;
    }

    public int getRemoteMuteState() {
        return remoteMuteState;
    }

    public int getLocalMuteState() {
        return localMuteState;
    }

    public int getFocusState() {
        return focusState;
    }

    public int getSpeakerState() {
        return speakerState;
    }
}
