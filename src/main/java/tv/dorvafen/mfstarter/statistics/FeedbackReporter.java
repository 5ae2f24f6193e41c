/*
 * Callers reach the single instance through getInstance. Most report methods build an event with
 * event(), add it to statsData and the file under a lock, then send the whole array on a new
 * thread. The on-off and uninstall events are sent alone without being stored, and bootstrap is
 * sent as a URL request instead. Each send is given a callback object built with this reporter.
 */
package tv.dorvafen.mfstarter.statistics;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

/**
 * Reports the app's events to the feedback server over TCP. Events are kept in statsData, saved to
 * statsFile, and sent as one batch; a failed send keeps them for the next one.
 */
public class FeedbackReporter {
	public interface ResultCallback {
		void onSent(boolean success);
	}

	/** the feedback server's statistics port */
	static final int STATISTICS_PORT = 9810;

	private static FeedbackReporter instance = null;

	/**
	 * mPort starts at the statistics port; domains holds the feedback URL's host and stays empty
	 * when that URL has no host.
	 */
	int mPort = STATISTICS_PORT;
	List<String> domains = new ArrayList<String>();
	/**
	 * Events kept for sending, mirrored to statsFile as the text of one JSON array.
	 */
	JSONArray statsData = new JSONArray();
	String statsFile;
	/**
	 * The last danmaku on-off event, held in this field rather than in statsData.
	 */
	JSONObject savedOnOffStat;

	private FeedbackReporter() {
		String host = Uri.parse(Globals.feedbackUrl).getHost();
		if (host != null) {
			domains.add(host);
		}
		Context context = Globals.getContext();
		// Without a context, statsFile stays null and events live only in memory; saveStatistics
		// then skips the file write.
		if (context != null) {
			statsFile = context.getFilesDir().getPath() + "/statistics.json";
			String saved = AppFileUtils.readFile(statsFile);
			try {
				if (saved != null && !saved.isEmpty()) {
					// An unreadable file leaves statsData empty, and the next save overwrites that
					// file.
					statsData = new JSONArray(saved);
				}
			} catch (JSONException e) {
				Logger.i("MFLink-MFFeedback", "saved statistics unreadable, dropped");
			}
		}
	}

	/**
	 * synchronized, so concurrent first calls construct only one instance and the saved file is
	 * read once.
	 */
	public static synchronized FeedbackReporter getInstance() {
		if (instance == null) {
			instance = new FeedbackReporter();
		}
		return instance;
	}

	/** An event with the device's identity, and the given key/value pairs. */
	private JSONObject event(String name, String... keyValues) {
		JSONObject stat = new JSONObject();
		try {
			stat.put("event", name);
			stat.put("time", MfLinkUtils.getCurrentDateTime());
			stat.put("channel", Globals.channel);
			stat.put("subChannel", Globals.subChannel);
			stat.put("clientType", Globals.clientType);
			stat.put("versionCode", Globals.VERSION_CODE);
			// Pairs are read two at a time, and an odd trailing key is ignored. With three values,
			// i=0 puts one pair and i=2 stops, since 3 < 3 is false.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				stat.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// A failed put is logged, and the partly filled event is still returned.
			Logger.i("MFLink-MFFeedback", "build statistics failed: " + e.getMessage());
		}
		return stat;
	}

	/**
	 * Null events are ignored. Each save rewrites the whole file with the full array, so the file
	 * matches statsData after every save.
	 */
	synchronized void saveStatistics(JSONObject stat) {
		if (stat == null) {
			return;
		}
		statsData.put(stat);
		if (statsFile != null) {
			AppFileUtils.writeFile(statsFile, statsData.toString());
		}
	}

	/**
	 * One new thread per send. The payload is a string built beforehand, so the thread never reads
	 * statsData itself.
	 */
	private void send(String payload, ResultCallback callback) {
		new Thread(new StatisticsSendTask(this, payload, callback)).start();
	}

	/** Keeps the event with the unsent ones and sends them all. */
	private synchronized void report(JSONObject stat) {
		saveStatistics(stat);
		// The string is taken while holding the lock, so it includes this event and every earlier
		// one still in statsData; the nested synchronized call reenters the same lock.
		send(statsData.toString(), new SendStatisticsCallback(this));
	}

	public void reportDanmakuOnOff(int on) {
		// Not added to statsData or the file; it is sent on its own and kept in savedOnOffStat.
		savedOnOffStat = event("danmaku_onoff", "on", String.valueOf(on));
		send(savedOnOffStat.toString(), new OnOffStatisticsCallback(this));
	}

	public void reportUninstall() {
		// Built and sent on its own, without being added to statsData or the file.
		send(event("uninstall").toString(), new UninstallStatisticsCallback(this));
	}

	public void reportBootstrap() {
		// The query is appended directly to feedbackUrl, so that URL must already end where a
		// parameter can start, such as just after a question mark.
		new Thread(new UrlOpenTask(this, Globals.feedbackUrl + "event=bootstrap&channel=" + Globals.channel
				+ "&subChannel=" + Globals.subChannel + "&clientType=" + Globals.clientType
				+ "&versionCode=" + Globals.VERSION_CODE)).start();
	}

	public void reportDeviceInfo() {
		// The model name and Android release come from android.os.Build.
		report(event("device_info", "model", android.os.Build.MODEL, "android", android.os.Build.VERSION.RELEASE));
	}

	public void reportNetworkInfo() {
		// The network type number is sent as text, for example 1 becomes "1".
		report(event("network_info", "networkType", String.valueOf(Globals.getNetworkType())));
	}

	public void reportAppStart() {
		report(event("app_start"));
	}

	public void reportChatRoomJoined() {
		report(event("join_chatroom"));
	}

	public void reportDanmakuShown() {
		report(event("danmaku_shown"));
	}

	public void reportDanmakuHidden() {
		report(event("danmaku_hidden"));
	}

	public void reportMagicShown() {
		report(event("magic_shown"));
	}

	public void reportMagicHidden() {
		report(event("magic_hidden"));
	}

	public void reportMagicReceived(String chatRoomId, String magicId) {
		report(event("magic_received", "chatRoomId", chatRoomId, "magicId", magicId));
	}

	public void reportFloatingStarted(String startMode) {
		report(event("floating_started", "startMode", startMode));
	}

	public void reportFloatingDuration(long duration) {
		// The duration is sent as text, for example 1500 becomes "1500".
		report(event("floating_duration", "duration", String.valueOf(duration)));
	}

	public void reportInteractionStarted(String eventId, String interactionId) {
		report(event("interaction_started", "eventId", eventId, "interactionId", interactionId));
	}

	public void reportInteractionStopped(String eventId, String interactionId) {
		report(event("interaction_stopped", "eventId", eventId, "interactionId", interactionId));
	}

	public void reportPushNoteReceived() {
		report(event("push_note_received"));
	}

	public void reportVoiceChannelJoined(String voiceUserId, String channelId) {
		report(event("voice_joined", "voiceUserId", voiceUserId, "channelId", channelId));
	}

	public void reportVoiceChannelLeft() {
		report(event("voice_left"));
	}

	public void reportVoiceChannelMuted() {
		report(event("voice_muted"));
	}

	public void reportVoiceChannelUnmuted() {
		report(event("voice_unmuted"));
	}
}
