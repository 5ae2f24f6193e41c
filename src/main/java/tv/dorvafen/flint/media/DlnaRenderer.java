/*
 * Holds the media a phone loaded and declares the playback commands and readings that subclasses
 * supply. FlintMediaPlayerBase fills url, title, originalUrl and clientId on each load and sets
 * player, through which notifyEvent broadcasts a status.
 */
package tv.dorvafen.flint.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player that phones control: the media it holds (url, title, where it came from, which client
 * sent it, its metadata, duration and rate) and the commands a player carries out. Each event it
 * notifies goes to its FlintMediaPlayerBase, which tells the phones the player's status.
 */
public abstract class DlnaRenderer {

	/** The player's state as a phone reads it. */
	public class MediaStatus {
		private final String type;

		MediaStatus(String type) {
			this.type = type;
		}

		/**
		 * Reads the outer renderer's fields and getters at call time, so each call shows the
		 * current state. A NaN or infinite time or volume makes put throw, and then the whole
		 * status is "{}"; a null url or title just leaves that key out.
		 */
		public String toJson() {
			JSONObject status = new JSONObject();
			try {
				status.put("type", type);
				status.put("url", url);
				status.put("title", title);
				status.put("currentTime", getCurrentTime());
				status.put("duration", duration);
				status.put("playbackRate", playbackRate);
				status.put("volume", getVolume());
				status.put("muted", isMuted());
			} catch (JSONException e) {
				return "{}";
			}
			return status.toString();
		}
	}

	private String url;
	private String title;
	/**
	 * Package-private so FlintMediaPlayerBase can set them on load; null when a load carried none.
	 */
	String originalUrl;
	String clientId;
	private JSONObject metadata;
	/**
	 * Zero until setDuration or setPlaybackRate is called.
	 */
	private int duration;
	private double playbackRate;
	FlintMediaPlayerBase player;

	public abstract void seek(double time);

	public abstract double getCurrentTime();

	public abstract void load();

	public abstract void loadMusic();

	public abstract void loadPic();

	public abstract void play();

	public abstract void playExternal(JSONObject params);

	public abstract void pause();

	public abstract void stop(JSONObject params);

	public abstract void showItem(String clientId);

	public abstract double getVolume();

	public abstract void setVolume(double level);

	public abstract boolean isMuted();

	public abstract void setMuted(boolean muted);

	/** Tells the phones that the player's state changed (type: "playing", "pause", "ended", ...). */
	public void notifyEvent(String type, String description) {
		// With no player attached the event is lost; otherwise every sender gets the status.
		if (player != null) {
			player.sendStatus(type, "*:*");
		}
	}

	public MediaStatus getStatus(String type) {
		return new MediaStatus(type);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPlaybackRate(double playbackRate) {
		this.playbackRate = playbackRate;
	}
}
