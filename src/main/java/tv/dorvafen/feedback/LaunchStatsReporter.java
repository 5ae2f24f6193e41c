/*
 * Builds analytics events about the floating overlay, danmaku, magic, voice, chat room and
 * interaction activity and hands them to LeanCloud's AVAnalytics through one process-wide
 * instance. Each public report method fills a fresh HashMap with values read at call time from the
 * static Globals fields and the static FloatingService getters. It then passes the map with a
 * fixed event key to the synchronized sendEvent, the only path to the SDK. sendEvent drops the
 * event, logging why, when no Context was supplied or MfLinkUtils.isWifiEnabled() is false, and it
 * swallows any exception from the SDK. Callers therefore never see a failure, and nothing is
 * queued or retried here.
 */
package tv.dorvafen.feedback;

import android.content.Context;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import tv.dorvafen.mfstarter.service.FloatingService;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class LaunchStatsReporter {
    /**
     * Created lazily by getInstance and kept for the life of the process; no method here replaces
     * or clears it.
     */
    private static LaunchStatsReporter instance = null;

    /**
     * Context handed to AVAnalytics, taken from the first getInstance call; while it is null every
     * sendEvent call only logs and returns.
     */
    protected Context mContext = null;

    private LaunchStatsReporter(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the single instance, so concurrent reports reach AVAnalytics one at a time;
     * acc is passed to onEventDuration as the duration, and every caller in this class passes 0.
     */
    private synchronized void sendEvent(String eventKey, Map<String, String> params, long acc) {
        Logger.d("LeancloudFeedback", "leancloud feedback: " + eventKey);
        if (mContext == null) {
            Log.i("LeancloudFeedback", "leancloud feedback failed. context is null");
        } else if (!MfLinkUtils.isWifiEnabled()) {
            Log.i("LeancloudFeedback", "leancloud feedback failed. network is not available");
        } else {
            try {
                AVAnalytics.onEventDuration(mContext, eventKey, params, acc);
            } catch (ConcurrentModificationException e) {
                Logger.e("LeancloudFeedback", "leancloud feedback failed with ConcurrentModificationException");
                e.printStackTrace();
            } catch (Exception e) {
                Logger.e("LeancloudFeedback", "leancloud feedback failed with exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance and ignore their argument, even a non-null context passed after an initial null
     * one.
     */
    public static LaunchStatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new LaunchStatsReporter(context);
        }
        return instance;
    }

    /**
     * on is sent as its decimal text, e.g. 1 becomes "1"; unlike most reports here this one uses
     * the keys verCode and verName and carries no user, device, event or time fields.
     */
    public void sendDanmakuOnOff(int on) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("verCode", String.valueOf(Globals.VERSION_CODE));
        params.put("verName", Globals.VERSION_NAME);
        params.put("on", on + "");
        sendEvent("danmaku_onoff", params, 0);
    }

    /**
     * HashMap accepts null values, so a null id from a FloatingService getter becomes a null entry
     * rather than failing here; eventId is turned into text by concatenation, which yields "null"
     * for a null reference.
     */
    public void reportFloatingStarted(String startType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("startType", startType);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        // The timestamp is taken while the map is built, before sendEvent can wait on its lock, so
        // it marks the call rather than the send.
        params.put("time", MfLinkUtils.getCurrentDateTime());
        sendEvent("floating_started", params, 0);
    }

    /**
     * Same fields as reportFloatingStarted without startType, sent under magic_shown.
     */
    public void reportMagicShown() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("time", MfLinkUtils.getCurrentDateTime());
        sendEvent("magic_shown", params, 0);
    }

    /**
     * Only the chat room id comes from FloatingService; an hour value from
     * MfLinkUtils.getCurrentHour stands in for the full timestamp, and the version keys are
     * verCode and verName, as in sendDanmakuOnOff.
     */
    public void sendJoinChatRoom() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("chatRoomId", FloatingService.getChatRoomId());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("verCode", String.valueOf(Globals.VERSION_CODE));
        params.put("verName", Globals.VERSION_NAME);
        params.put("hour", MfLinkUtils.getCurrentHour());
        sendEvent("join_chatroom", params,  0);
    }

    /**
     * Sends the ten-field payload shared by most reports below: time, channel, subChannel,
     * clientType, versionCode, versionName, userId, mobileDeviceId, eventId and chatRoomId.
     */
    public void reportMagicHidden() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("magic_hidden", params, 0);
    }

    /**
     * Same ten fields under danmaku_shown; the order of the put calls has no effect, since HashMap
     * keeps no insertion order.
     */
    public void reportDanmakuShown() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("danmaku_shown", params, 0);
    }

    /**
     * Same ten fields under danmaku_hidden.
     */
    public void reportDanmakuHidden() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("danmaku_hidden", params, 0);
    }

    /**
     * Same ten fields under push_note_received.
     */
    public void reportPushNoteReceived() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("push_note_received", params, 0);
    }

    /**
     * Same ten fields under voice_muted.
     */
    public void reportVoiceMuted() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("voice_muted", params, 0);
    }

    /**
     * Same ten fields under voice_unmuted.
     */
    public void reportVoiceUnmuted() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("voice_unmuted", params, 0);
    }

    /**
     * Same ten fields, but the event key recorded is app_start, so this report is counted under
     * that name on the analytics side.
     */
    public void reportDanmakuStarted() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("app_start", params, 0);
    }

    /**
     * Same ten fields under voice_left.
     */
    public void reportVoiceLeft() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("voice_left", params, 0);
    }

    /**
     * chatRoomId comes from the argument instead of FloatingService, so the report names the room
     * the magic arrived in even if it differs from the current one; magicId is added.
     */
    public void reportMagicReceived(String chatRoomId, String magicId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("chatRoomId", chatRoomId);
        params.put("magicId", magicId);
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        sendEvent("magic_received", params, 0);
    }

    /**
     * userId holds the agoraUserId argument in place of the FloatingService user id used
     * elsewhere, voiceChannelId is added, and the event key is voice_joined.
     */
    public void sendVoiceChannelEvent(String agoraUserId, String voiceChannelId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("userId", agoraUserId);
        params.put("voiceChannelId", voiceChannelId);
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("voice_joined", params, 0);
    }

    /**
     * eventId comes from the argument instead of FloatingService.getEventId and is stored as
     * given; interactionId is added.
     */
    public void reportInteractionStarted(String eventId, String interactionId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("eventId", eventId);
        params.put("interactionId", interactionId);
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("interaction_started", params, 0);
    }

    /**
     * Builds the same payload as reportInteractionStarted under interaction_stopped.
     */
    public void reportInteractionStopped(String eventId, String interactionId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("time", MfLinkUtils.getCurrentDateTime());
        params.put("eventId", eventId);
        params.put("interactionId", interactionId);
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("interaction_stopped", params, 0);
    }

    /**
     * The duration travels as the formatted connectDuration parameter, not as acc, which stays 0.
     */
    public void reportFloatingDuration(long connectDuration) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", MfLinkUtils.getCurrentDateTime());
        // The long is narrowed to int before formatting, so values above Integer.MAX_VALUE wrap,
        // e.g. 2147483648 becomes -2147483648.
        params.put("connectDuration", MfLinkUtils.formatTime((int)connectDuration, true));
        params.put("channel", Globals.channel);
        params.put("subChannel", Globals.subChannel);
        params.put("clientType", Globals.clientType);
        params.put("versionCode", String.valueOf(Globals.VERSION_CODE));
        params.put("versionName", Globals.VERSION_NAME);
        params.put("userId", FloatingService.getCurrentUserId());
        params.put("mobileDeviceId", FloatingService.getMobileDeviceId());
        params.put("eventId", FloatingService.getEventId() + "");
        params.put("chatRoomId", FloatingService.getChatRoomId());
        sendEvent("floating_duration", params, 0);
    }
}
