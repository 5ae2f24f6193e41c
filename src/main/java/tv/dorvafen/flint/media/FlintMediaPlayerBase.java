/*
 * Turns media commands from phones into calls on a DlnaRenderer and answers with its status. The
 * constructor links both ways: renderer.player points back here for broadcast events, and an
 * anonymous bus is registered under NAMESPACE so FlintContext delivers messages on the main
 * looper. Each message passes the onMediaMessage hook, then handle, which stores its requestId in
 * the single shared lastRequestId before acting, so both the direct reply and later broadcasts
 * carry the id of the most recent command.
 */
package tv.dorvafen.flint.media;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.Logger;
import tv.dorvafen.flint.MessageBus;

/**
 * The media bus of a player receiver. A phone sends {"type": load|play|pause|stop|seek|volume|status,
 * "requestId", ...}: load carries mediaType (video, audio or pic), url, title and optionally
 * originalUrl and clientId; seek carries time (ms, as the player seeks); volume carries level (0..1) or muted. Each goes to
 * the renderer, and the phone is answered with the renderer's status and the request's id.
 */
public class FlintMediaPlayerBase {
	public static final String NAMESPACE = "urn:flint:tv.dorvafen.mflink.media";
	private final Logger logger = new Logger("FlintMediaPlayer");
	private final DlnaRenderer renderer;
	private final MessageBus bus;
	/** the id of the last request, which the next status answers */
	private int lastRequestId;
	private String mediaType, mediaUrl, mediaTitle;

	public FlintMediaPlayerBase(FlintContext context, DlnaRenderer renderer) {
		this.renderer = renderer;
		renderer.player = this;
		// Registering under the fixed NAMESPACE means a second player on the same context replaces
		// this one's bus.
		bus = new MessageBus(NAMESPACE) {
			@Override
			public void onMessage(String message, String senderId) {
				if (!onMediaMessage(message)) {
					handle(message, senderId);
				}
			}
		};
		context.registerMessageBus(NAMESPACE, bus);
	}

	/** A hook for subclasses: true when the message was consumed. */
	public boolean onMediaMessage(String message) {
		return false;
	}

	private void handle(String message, String senderId) {
		try {
			JSONObject command = new JSONObject(message);
			String type = command.optString("type");
			// A missing requestId becomes 0.
			int requestId = command.optInt("requestId", 0);
			if (type.equals("load")) {
				setLoadRequestId(requestId);
				// setMediaInfo must run first because the renderer's url and title are copied from
				// mediaUrl and mediaTitle. A missing mediaType means "video", and any value other
				// than "audio" or "pic" also goes to load().
				setMediaInfo(command.optString("mediaType", "video"), command.optString("url"), command.optString("title"));
				renderer.originalUrl = command.optString("originalUrl", null);
				renderer.clientId = command.optString("clientId", null);
				renderer.setUrl(mediaUrl);
				renderer.setTitle(mediaTitle);
				if (mediaType.equals("audio")) {
					renderer.loadMusic();
				} else if (mediaType.equals("pic")) {
					renderer.loadPic();
				} else {
					renderer.load();
				}
			} else if (type.equals("play")) {
				setPlayRequestId(requestId);
				renderer.play();
			} else if (type.equals("pause")) {
				setPauseRequestId(requestId);
				renderer.pause();
			} else if (type.equals("stop")) {
				setStopRequestId(requestId);
				renderer.stop(command);
			} else if (type.equals("seek")) {
				setSeekRequestId(requestId);
				renderer.seek(command.optDouble("time", 0));
			} else if (type.equals("volume")) {
				setVolumeRequestId(requestId);
				// "muted" wins when both keys are present; a missing level passes the current
				// volume, so nothing changes.
				if (command.has("muted")) {
					renderer.setMuted(command.optBoolean("muted"));
				} else {
					renderer.setVolume(command.optDouble("level", renderer.getVolume()));
				}
			} else if (type.equals("status")) {
				setStatusRequestId(requestId);
			} else {
				logger.w("unknown media command: " + type);
				// Unknown commands get no reply and leave lastRequestId as it was.
				return;
			}
			// The reply goes only to the command's sender; for example, load with requestId 7 and
			// mediaType "audio" calls loadMusic and answers {"type":"load", ..., "requestId":7,
			// "mediaType":"audio"}.
			sendStatus(type, senderId);
		} catch (JSONException e) {
			logger.w("unreadable media command: " + message);
		}
	}

	/** Sends the renderer's status, tagged with the id of the last request, to a sender or "*:*". */
	void sendStatus(String type, String senderId) {
		try {
			// Parsing the toJson string lets the id be added; if toJson fell back to "{}", the
			// reply still holds requestId, and mediaType is left out until the first load sets it.
			JSONObject status = new JSONObject(renderer.getStatus(type).toJson());
			status.put("requestId", lastRequestId);
			status.put("mediaType", mediaType);
			bus.sendMessage(status.toString(), senderId);
		} catch (JSONException e) {
			logger.e("build status failed");
		}
	}

	public void setMediaInfo(String mediaType, String url, String title) {
		this.mediaType = mediaType;
		this.mediaUrl = url;
		this.mediaTitle = title;
	}

	public void setLoadRequestId(int id) {
		lastRequestId = id;
	}

	public void setPlayRequestId(int id) {
		lastRequestId = id;
	}

	public void setPauseRequestId(int id) {
		lastRequestId = id;
	}

	public void setStopRequestId(int id) {
		lastRequestId = id;
	}

	public void setSeekRequestId(int id) {
		lastRequestId = id;
	}

	public void setVolumeRequestId(int id) {
		lastRequestId = id;
	}

	public void setStatusRequestId(int id) {
		lastRequestId = id;
	}
}
