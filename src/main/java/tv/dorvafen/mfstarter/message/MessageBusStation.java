/*
 * There are two entry points: dispatch for the channel server and onReceive for IM. Both parse the
 * text with Gson, create a new handler from the command table, set the handler's sender fields,
 * and then run it through handle. handle returns 0 or -1 to tell the caller whether the command
 * was known. The static command table is the only state kept between messages.
 */
package tv.dorvafen.mfstarter.message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.handler.*;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * Takes what phones send, over the channel server or over IM. A bus request (a BusMessage of type
 * "mflinkprotocol", its command in extras.type) goes to a new handler of its command; anything else a sender
 * sends goes on to its receiver app, and an IM message that is no bus request is left to the IM listeners.
 */
public class MessageBusStation {
    private static final String TAG = "MFLink-MessageBusStation";
    public static final String REQUEST_TYPE = "mflinkprotocol";

    /**
     * Maps a command name (extras.type) to its handler class. It is filled once in the static
     * block and only read afterwards. A new command needs one line here and a handler class with a
     * public no-argument constructor.
     */
    private static final HashMap<String, Class<? extends BaseMessageHandler>> commands = new HashMap<String, Class<? extends BaseMessageHandler>>();

    static {
        commands.put("connect", ConnectMessageHandler.class);
        commands.put("disconnect", DisconnectMessageHandler.class);
        commands.put("bind", BindMessageHandler.class);
        commands.put("bindTemp", BindTempHandler.class);
        commands.put("unbindTemp", UnbindTempHandler.class);
        commands.put("isOnline", IsOnlineHandler.class);
        commands.put("joinChannel", JoinChannelMessageHandler.class);
        commands.put("leaveChannel", LeaveChannelHandler.class);
        commands.put("joinVoiceChannel", JoinVoiceChannelHandler.class);
        commands.put("leaveVoiceChannel", LeaveVoiceChannelHandler.class);
        commands.put("muteVoiceChannel", MuteSpeakerHandler.class);
        commands.put("blockUsers", BlockUsersHandler.class);
        commands.put("unblockUsers", UnblockUsersHandler.class);
        commands.put("updateBlockedUsers", UpdateBlockListHandler.class);
        commands.put("unblockAllUsers", UnblockAllUsersHandler.class);
        commands.put("setDanmakuTextColor", SetColorHandler.class);
        commands.put("setDanmakuDisplayType", SetDisplayTypeHandler.class);
        commands.put("setDanmakuMaxmumLines", SetLinesHandler.class);
        commands.put("setDanmakuTransparency", SetTransparencyHandler.class);
        commands.put("setDanmakuOpacity", SetOpacityHandler.class);
        commands.put("setDanmakuTextSizeScale", SetScaleHandler.class);
        commands.put("danmaku", ShowDanmakuHandler.class);
        commands.put("emotion", ShowEmotionType1Handler.class);
        commands.put("emotionscroll", ShowEmotionType2Handler.class);
        commands.put("showDanmaku", EnableDanmakuHandler.class);
        commands.put("hideDanmaku", DisableDanmakuHandler.class);
        commands.put("showMagic", EnableMagicHandler.class);
        commands.put("hideMagic", DisableMagicHandler.class);
        commands.put("getReceiverDanmakuInfo", FloatingInfoHandler.class);
        commands.put("getReceiverSystemInfo", GetSystemInfoHandler.class);
        commands.put("load", PlayMediaHandler.class);
        commands.put("play", PlayerResumeHandler.class);
        commands.put("pause", PlayerPauseHandler.class);
        commands.put("stop", PlayerStopHandler.class);
        commands.put("seek", PlayerSeekHandler.class);
        commands.put("setVolume", PlayerVolumeHandler.class);
        commands.put("getStatus", PlayerStatusHandler.class);
        commands.put("volumeUp", VolumeUpHandler.class);
        commands.put("volumeDown", VolumeDownHandler.class);
        commands.put("toggleMute", ToggleMuteHandler.class);
        // A keep-alive counts as a known command, so it returns 0 and never takes the
        // unknown-command path.
        commands.put("heartbeat", EmptyHandler.class);
    }

    /** A frame from a channel-server sender: 0 when handled or handed on, -1 when it can go nowhere. */
    public static int dispatch(String receiverId, String senderId, String namespace, String payload) {
        BusMessage message = parse(payload);
        // This is not a bus request: the JSON was bad or empty, or its type was something else.
        // The raw payload is wrapped and relayed to the receiver connected under receiverId, or
        // dropped with -1 if no such receiver is connected.
        if (message == null) {
            if (!MFLinkChannelServer.isReceiverConnected(receiverId)) {
                Logger.i(TAG, "no receiver " + receiverId + " for the message of " + senderId);
                return -1;
            }
            try {
                // Example: payload {"a":1} from sender s1 on namespace ns goes out with type
                // senderMessage, senderId s1, namespace ns and data set to the string {"a":1}. The
                // payload stays a string rather than nested JSON. A JSONException while building
                // the frame returns -1 and nothing is sent.
                JSONObject frame = new JSONObject();
                frame.put("type", "senderMessage");
                frame.put("senderId", senderId);
                frame.put("namespace", namespace);
                frame.put("data", payload);
                MFLinkChannelServer.sendToReceiver(receiverId, frame.toString());
            } catch (JSONException e) {
                return -1;
            }
            return 0;
        }
        BaseMessageHandler handler = newHandler(message);
        // The receiverId the frame arrived for becomes the handler's channel id, and senderId
        // identifies the phone; both are set before handle runs the command.
        handler.setSenderChannelId(receiverId);
        handler.setSenderId(senderId);
        return handle(handler, message);
    }

    /** An IM message: 0 when it was a bus request, -1 when it is for the IM listeners. */
    public static int onReceive(String senderImId, String targetId, String extra) {
        BusMessage message = parse(extra);
        if (message == null) {
            // Returning -1 leaves the message to the IM listeners; nothing is forwarded from this
            // path.
            return -1;
        }
        BaseMessageHandler handler = newHandler(message);
        // a receiver started for an IM sender registers under its app key, where the handlers look for it
        handler.setSenderChannelId(message.getReceiverAppKey());
        handler.setSenderImId(senderImId);
        return handle(handler, message);
    }

    /**
     * Returns a BusMessage only for a request. Null, empty or malformed JSON (Gson's syntax error
     * is a JsonParseException) gives null, and so does the text null or any type but
     * mflinkprotocol. A missing extras object is replaced by an empty map, so later extras lookups
     * need no null check.
     */
    private static BusMessage parse(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            BusMessage message = new Gson().fromJson(json, BusMessage.class);
            if (message == null || !REQUEST_TYPE.equals(message.getType())) {
                return null;
            }
            if (message.getExtras() == null) {
                message.setExtras(new HashMap<String, Object>());
            }
            return message;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * A missing or non-string extras.type gives "", which is not in the table and so takes the
     * unknown-command path; for example, a numeric type 5 arrives as Double 5.0 and yields "".
     */
    private static String command(BusMessage message) {
        Object cmd = message.getExtras().get("type");
        return cmd instanceof String ? (String) cmd : "";
    }

    /** A new handler for the command, or one that answers "Method not found". */
    private static BaseMessageHandler newHandler(BusMessage message) {
        // newInstance needs a public no-argument constructor; if it fails, the error is rethrown
        // unchecked and escapes dispatch or onReceive. Each message gets its own handler, so
        // handler fields never carry over between messages.
        Class<? extends BaseMessageHandler> type = commands.get(command(message));
        if (type != null) {
            try {
                return type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return new BaseMessageHandler() {
            @Override
            public void handle(BusMessage busMessage) {
                Logger.i(TAG, "unknown command: " + command(busMessage));
                // Without a uuid there is nothing to match a reply to, so an unknown command is
                // only logged.
                if (busMessage.getUuid() != null) {
                    ErrorMessageBuilder builder = new ErrorMessageBuilder();
                    builder.setUuid(busMessage.getUuid());
                    builder.putExtra("result", false);
                    // The reply type is the command plus Result, for example zoom gives
                    // zoomResult; a missing command gives just Result.
                    builder.putExtra("type", command(busMessage) + "Result");
                    builder.setError(-32601);
                    sendResult(builder.toJson());
                }
            }
        };
    }

    /**
     * The sender name and app key are set before handler.handle, so the command runs with them in
     * place. The return value depends only on whether the command is in the table, so an unknown
     * command that was answered with an error still returns -1.
     */
    private static int handle(BaseMessageHandler handler, BusMessage message) {
        Peer sender = message.getSender();
        if (sender != null) {
            handler.setSenderName(sender.getName());
        }
        handler.setAppKey(message.getSenderAppKey());
        Logger.d(TAG, "command " + command(message) + " to " + handler.getClass().getSimpleName());
        handler.handle(message);
        return commands.containsKey(command(message)) ? 0 : -1;
    }
}
