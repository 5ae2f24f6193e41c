/*
 * Runs a full-screen, touch-through system overlay that draws live chat-room comments (danmaku),
 * magic emoji animations, pushed notes and a support-rate bar over whatever app is on screen.
 * onStart takes the watch parameters from the launching intent or, on recovery, from the
 * danmaku_info preferences. applyWatchingInfo then creates the overlay once, registers RongIM
 * listeners and joins or switches the chat room. Static entry points forward commands to the one
 * live instance in mFloatingService, or park them in pending fields until it exists. Timers and
 * background tasks reach the views only by posting numbered messages to mHandler.
 */
package tv.dorvafen.mfstarter.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.statistics.FeedbackReporter;
import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;
import tv.dorvafen.mfstarter.push.JPushTagManager;
import tv.dorvafen.mfstarter.listener.ConnectionStatusCallback;
import tv.dorvafen.mfstarter.listener.MessageListener;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.utils.AesCrypto;
import tv.dorvafen.mfstarter.utils.InterfaceUtils;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;
import tv.dorvafen.mfstarter.utils.ParamsUtils;
import tv.dorvafen.mfstarter.utils.SensitiveWordManager;
import tv.dorvafen.feedback.LaunchStatsReporter;

public class FloatingService extends Service {

    private static final String LOG_TAG = "MFLink-FloatingService";
    /** one timer for the notes' and the result gifs' ends */
    private static final Timer TASK_TIMER = new Timer(true);
    /**
     * Name of the private preferences file that holds both the live display settings and the
     * recovery snapshot written by onStart. onDestroy clears every key in it, leaving only
     * needRecover set to false.
     */
    private static final String DANMAKU_INFO = "danmaku_info";

    /**
     * The one running instance, set near the end of onCreate and cleared as the first step of
     * onDestroy. Every static entry point checks it for null and then drops the request, returns a
     * default, or stores the value in a pending field.
     */
    private static FloatingService mFloatingService = null;

    /**
     * Lists that arrive before any instance exists. onCreate hands them to replaceBlockedList and
     * replaceOrderEvents after the collections are built, then sets them back to null so they are
     * applied once.
     */
    public static JSONArray pendingBlockedUsers = null;
    public static JSONArray pendingOrderEvents = null;
    /**
     * A value of -1 means nothing is pending. initDanmaku applies a positive transparency or text
     * scale, or a max line count of zero or more, to the new DanmakuContext and then resets the
     * field to -1. restoreState refills these three from preferences when recovering.
     */
    public static float pendingTransparency = -1.0F;
    public static float pendingTextSizeScale = -1.0F;
    public static int pendingMaxLines = -1;
    /**
     * Set by restoreState, by showDanmaku and hideDanmaku when the view is missing or not
     * prepared, and by the apply...Visibility methods when no instance exists. resetStaticState
     * puts both back to true.
     */
    public static boolean pendingShowDanmaku = true;
    public static boolean pendingShowMagic = true;
    /**
     * Any value other than 0 makes handleTextMessage drop ordinary text after its command checks.
     * It is set by onSetDisplayType even with no instance, and onDestroy does not reset it.
     */
    public static int danmakuDisplayType = 0;

    /**
     * Static visibility switches shared across instances, where 1 means allowed and 0 means
     * blocked. isDanmakuShown needs both the user and SDK danmaku flags at 1, and isMagicShown
     * needs showMagicEmoji and the SDK magic flag. resetDanmakuState restores all of them on
     * destroy except danmakuStatusFromSdk.
     */
    private static boolean showMagicEmoji = true;
    private static int danmakuStatusFromUser = 1;
    private static int danmakuStatusFromSdk = 1;
    private static int magicStatusFromSdk = 1;

    // floating window related variables
    RelativeLayout floatLayout;
    /**
     * Built once in createFloatView. floatLayoutParams describe the full-screen overlay, and
     * windowManager is reused to add gif magic windows and to remove the overlay in onDestroy.
     */
    WindowManager.LayoutParams floatLayoutParams;
    WindowManager windowManager;
    /**
     * Guards createFloatView, so the overlay window, views, DanmakuContext and receiver are set up
     * only once per service life. onDestroy clears it after removing the window.
     */
    private boolean floatViewCreated;
    /**
     * Wall-clock time in ms when the overlay was created. onDestroy subtracts it from the current
     * time to report how long the overlay was up; created at 1,000,000 and destroyed at 1,600,000
     * gives 600,000 ms.
     */
    private long floatViewStartTime;

    // danmaku related variables
    IDanmakuView danmakuView;
    /**
     * Created empty in initDanmaku. addTextDanmaku and addImageDanmaku read its displayer density
     * to turn a size into pixels, so no danmaku can be added before initDanmaku has run with a
     * view present.
     */
    private BaseDanmakuParser danmakuParser;
    /**
     * Null until initDanmaku runs. While it is null, setTransparency, setTextSizeScale and
     * setMaxLines return false and change nothing, which is why settings that arrive early travel
     * through the pending fields.
     */
    private DanmakuContext danmakuContext;

    // magic views related
    VideoView videoView;
    RelativeLayout magicLayout;

    // notification & interaction related
    RelativeLayout notificationLayout;
    private TextView notificationText;
    private ImageView notificationImage;
    RelativeLayout interactionLayout;
    GifImageView homeSupportGif;
    GifImageView awaySupportGif;
    GifImageView interactionGif;
    ProgressBar supportProgress;

    // receiver
    private FloatingReceiver floatReceiver;

    // watching related variables
    private int roomType = 0;
    /**
     * An empty string means no room. Incoming text and magic messages carry their room id and are
     * discarded when it differs from this value. Because the new id is set before the old room is
     * quit, late messages from the old room are dropped.
     */
    String chatRoomId;
    String userId;
    /**
     * Together with eventTags, these make up the push tag set that updateChatTags passes to
     * JPushTagManager. chatRoomTag is "chat_watching_TV_" followed by the room id, or empty when
     * there is no room.
     */
    private String eventPushTag = "";
    private String chatRoomTag = "";
    private String mobileDeviceId;
    /**
     * -1 while no event is watched. onCreate and leaveEvent set that value, and getEventId returns
     * -1 when there is no instance.
     */
    private int eventId;
    private int extraState;
    /**
     * Map from ordered event id to its push tag. It is stored in preferences as strings of the
     * form tag:id and rebuilt from them by restoreState.
     */
    private HashMap<Integer, String> eventTags;
    /**
     * When true, a later start whose intent lacks isInterface does not overwrite the recovery
     * snapshot. onHideDanmakuCmd also refuses hide requests with a priority above zero.
     */
    private boolean startedByInterface = false;
    /**
     * Sender ids whose text danmaku handleTextMessage drops. The current userId is never filtered,
     * even when it is listed.
     */
    HashSet<String> blockedUserIds;
    boolean rongConnectRequested = true;
    RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus;
    private MagicEmojiManager magicEmojiManager;
    /**
     * A single file path, so each notification image download overwrites the previous one in the
     * app cache directory.
     */
    private String noteImageCachePath;

    // danmaku status
    int danmakuStatusFromServer = 1;
    /**
     * Server-driven schedule in ms, set by handleDanmakuStatusChange together with
     * danmakuStatusFromServer (1 shown, 0 hidden). A value of 0 means no boundary is scheduled.
     * DanmakuStatusCheckTask refetches event info 20 s after the relevant boundary passes.
     */
    long hideDanmakuStartTime = 0L;
    long hideDanmakuEndTime = 0L;
    long lastStatusCheckTime = 0L;

    // rong cloud variables
    private Timer heartbeatTimer;
    boolean roomJoined;
    /** when the IM connection was last lost, ms; a room join failing within 1 s of it is an interruption */
    long pendingTime;
    /**
     * Registered with RongIMManager at most once by registerRongListeners. unregisterRongListeners
     * sets them back to null, so a later registration adds fresh listeners instead of duplicates.
     */
    private MessageListener messageListener = null;
    private ConnectionStatusCallback connectionListener = null;

    // timers
    private Timer userDisconnectTimer;
    /**
     * The user-disconnect timer and task are created and cleared as a pair. A non-null pair means
     * a countdown is already running, and startUserDisconnectedTimer leaves it as it is.
     */
    private UserDisconnectTask userDisconnectTask;
    private HeartbeatTask heartbeatTask;
    private Timer timeUpdateTimer;
    private TimeUpdateTask timeUpdateTask;
    private Timer danmakuCheckTimer;
    private DanmakuStatusCheckTask danmakuCheckTask;

    // handler
    Handler mHandler = new FloatingHandler(this);

    // default danmaku settings
    private float danmakuTextSizeScale = 1.0F;
    /**
     * Kept in step with the DanmakuContext by setTransparency. buildMagicText uses it as the alpha
     * of head and tail images; 0.6 gives alpha 153.
     */
    private float danmakuTransparency = 1.0F;
    /**
     * Fallback colour used by parseColorOrDefault when a message colour is missing or unknown.
     * setDanmakuTextColor never stores TRANSPARENT here, so a fallback always yields a visible
     * colour.
     */
    private int danmakuTextColor = Color.WHITE;

    // magic related variables
    ArrayList<RelativeLayout> magicViews = new ArrayList<RelativeLayout>();
    /**
     * Count of magic emoji being fetched or on screen. Every path that ends a magic without
     * showing it calls decrement, and so does every finished magic.
     */
    PendingMagicCounter magicCounter;
    /**
     * FIFO of magic emoji waiting for a slot; each entry holds the keys id and type. Whenever a
     * shown magic ends, removeMagicView and onMagicFinished take the head and post it with
     * sendMagicMessage.
     */
    private ArrayList<HashMap<String, Integer>> pendingMagicQueue;
    /**
     * While true, onMagicFinished returns at once, leaving window removal and counting to whoever
     * is clearing the magic views.
     */
    boolean isClearingMagic = false;

    // interaction related variables
    Toast toast;
    /**
     * At most one interaction worker exists, and it runs on its own thread. It is replaced when
     * stopped, and it is asked to stop when the event changes or the service is destroyed.
     */
    InteractionWorker interactionTask;

    // dialogs
    AlertDialog disconnectDialog = null;
    private AlertDialog pendingDialog = null;

    // total counter of the magic pics downloading task and shown
    class PendingMagicCounter {

        /**
         * Access is synchronized because background tasks and the UI thread both change the count.
         * decrement stops at zero, so an extra decrement cannot drive the count negative.
         */
        private int number = 0;

        private PendingMagicCounter() {
            super();
        }

        public synchronized void increment() {
            number++;
        }

        public synchronized void decrement() {
            if (number > 0) {
                number--;
            }
        }

        public synchronized int getCount() {
            return number;
        }
    }

    /**
     * Bar devices only. A message from a connected user that starts with color= (any case) is a
     * command: it stores a colour for that user in ConnectedUsersManager instead of being shown.
     * Names are matched ignoring case and unknown names store white, so "Color=Cyan" stores
     * Color.CYAN and "color=pink" stores Color.WHITE. Returning true tells handleTextMessage to
     * stop.
     */
    @SuppressLint("DefaultLocale")
    private boolean setColorByMessage(String sender, String message) {

        boolean res = false;

        if (!MfLinkUtils.isBarDevice()) {
            Logger.d(LOG_TAG, "isSetMaxmumLines, channel not bar");
            return res;
        }

        if (sender == null) {
            return res;
        }

        if (!ConnectedUsersManager.getInstance(FloatingService.this).isUserConnected(sender)) {
            return res;
        }

        String regex = "color=";
        if (message.toLowerCase().startsWith(regex)) {
            String action = message.substring(regex.length());

            try {

                int color = Color.WHITE;
                if(action.equalsIgnoreCase("red")) {
                    color = Color.RED;
                }else if(action.equalsIgnoreCase("green")) {
                    color = Color.GREEN;
                } else if(action.equalsIgnoreCase("blue")) {
                    color = Color.BLUE ;
                }else if(action.equalsIgnoreCase("yellow")) {
                    color = Color.YELLOW;
                }else if(action.equalsIgnoreCase("black")) {
                    color = Color.BLACK;
                }else if(action.equalsIgnoreCase("gray")) {
                    color = Color.GRAY;
                }else if(action.equalsIgnoreCase("dkgray")) {
                    color = Color.DKGRAY;
                }else if(action.equalsIgnoreCase("LTGRAY")) {
                    color = Color.LTGRAY;
                }else if(action.equalsIgnoreCase("CYAN")){
                    color = Color.CYAN;
                }else if(action.equalsIgnoreCase("MAGENTA")) {
                    color = Color.MAGENTA;
                }

                ConnectedUsersManager.getInstance(FloatingService.this).setUserValue(sender, color);
                res = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(LOG_TAG, "isSetMaxmumLines, format is wrong");
        }

        return res;
    }

    /**
     * This only matters on bar devices with a live instance. There, a command passes only when its
     * sender equals the current userId, so a null or empty sender is ignored. On other devices, or
     * with no instance, every sender passes.
     */
    public static boolean shouldIgnoreUser(String userId, String functionName) {
        // 只响应来自第一个用户的指令
        if (!MfLinkUtils.isBarDevice() || mFloatingService == null
                || (userId != null && !userId.isEmpty() && userId.equals(
                mFloatingService.userId))) {
            return false;
        }

        Logger.d(LOG_TAG, "not first user, ignore it");
        return true;
    }

    public static void onShowDanmakuCmd(String sender, String functionName) {
        if (shouldIgnoreUser(sender, functionName)) { return; }
        setDanmakuVisibleByUser(true);
    }

    /**
     * Hiding is refused outright on bar devices. It is also refused for a priority above zero when
     * the service was started by interface. Otherwise the user flag goes to 0 and the overlay
     * hides.
     */
    public static void onHideDanmakuCmd(String sender, String functionName, int priority) {
        if (shouldIgnoreUser(sender, functionName)) { return; }

        if (MfLinkUtils.isBarDevice()) {
            Logger.i(LOG_TAG, "onHideDanmaku failed! is bar channel");
        } else if (priority > 0 && mFloatingService != null && mFloatingService.startedByInterface) {
            Logger.i(LOG_TAG, "onHideDanmaku failed! priority:" + priority);
        } else {
            setDanmakuVisibleByUser(false);
        }
    }

    /**
     * Hiding first posts code 9 to mHandler. The choice is then persisted under showMagicEmoji, so
     * a recovery start restores it through pendingShowMagic, and the change is reported to both
     * stats reporters.
     */
    private void setMagicEmojiShown(boolean show) {
        Logger.d(LOG_TAG, "showMagicEmoji, set show:" + show);
        if (!show) {
            mHandler.sendEmptyMessage(9);
        }

        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putBoolean("showMagicEmoji", show);
        editor.commit();

        if (show) {
            LaunchStatsReporter.getInstance(getApplicationContext()).reportMagicShown();
            FeedbackReporter.getInstance().reportMagicShown();
        } else {
            LaunchStatsReporter.getInstance(getApplicationContext()).reportMagicHidden();
            FeedbackReporter.getInstance().reportMagicHidden();
        }
    }

    /**
     * Applies a start request. Ids and tags are stored first because updateChatTags reads them;
     * the overlay is created once and the listeners are registered. The room is then handled by
     * connection state. When not connected or connecting, only the id is swapped and the old room
     * quit, and the join waits for the connect. When connected, a changed id quits the old room
     * and joins the new one. An unchanged id only reports its result: 0 when a room is set, -16
     * when empty.
     */
    private void applyWatchingInfo(int roomType, String userId, String mobileDeviceId, int eventId,
            String chatRoomId, String eventPushTag, String startMode) {
        this.roomType = roomType;
        this.userId = userId;
        this.mobileDeviceId = mobileDeviceId;
        this.eventPushTag = eventPushTag;

        if (chatRoomId != null && !chatRoomId.isEmpty()) {
            chatRoomTag = "chat_watching_TV_" + chatRoomId;
        } else {
            chatRoomTag = "";
        }

        boolean eventChanged = false;
        // The comparison runs before the field is overwritten, so the interaction worker of the
        // previous event can be stopped at the end.
        if (this.eventId != eventId) {
            this.eventId = eventId;
            eventChanged = true;
        }

        updateChatTags();
        JPushTagManager.setAlias(this.userId);

        if (!floatViewCreated) {
            createFloatView();
            floatViewStartTime = System.currentTimeMillis();
            LaunchStatsReporter.getInstance(getApplicationContext()).reportFloatingStarted(startMode);
            FeedbackReporter.getInstance().reportFloatingStarted(startMode);
        }

        registerRongListeners();

        // Both the reported status and the manager's own flags must say neither connected nor
        // connecting before a new connect is started.
        if (RongIMManager.getInstance().getConnectionStatus()
                != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && RongIMManager.getInstance().getConnectionStatus()
                != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING
                && !RongIMManager.getInstance().isConnected()
                && !RongIMManager.getInstance().isConnecting()) {
            // not connected yet, the chat room is joined after connecting
            if (!this.chatRoomId.equals(chatRoomId)) {
                // The old id is kept so quitChatRoom leaves the right room while chatRoomId
                // already holds the new one.
                String oldRoomId = this.chatRoomId;
                this.chatRoomId = chatRoomId;
                quitChatRoom(oldRoomId);
            }
            connectRongIfNeeded();
        } else if (!this.chatRoomId.equals(chatRoomId)) {
            String oldRoomId = this.chatRoomId;
            this.chatRoomId = chatRoomId;
            quitChatRoom(oldRoomId);
            // An empty new id means leaving without joining. It is reported as -16 to the command
            // handler and as a failed join.
            if (!this.chatRoomId.isEmpty()) {
                joinChatRoom(this.chatRoomId);
            } else {
                MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -16);
                JoinChannelMessageHandler.sendJoinChannelResult(false);
            }
        } else if (this.chatRoomId.isEmpty()) {
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -16);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
        } else {
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", 0);
            JoinChannelMessageHandler.sendJoinChannelResult(true);
        }

        if (eventChanged && interactionTask != null) {
            interactionTask.requestStop();
            interactionTask = null;
        }
    }

    /**
     * Loads the recovery snapshot. Display settings go into the static pending fields for
     * initDanmaku to apply. A voice channel is rebuilt as JSON into
     * MFStarterService.pendingVoiceJoin only when both the channel id and the voice user id are
     * set. Blocked users and ordered events replace the in-memory collections, so onCreate must
     * have created those collections first.
     */
    @SuppressLint("NewApi")
    private void restoreState(SharedPreferences preferences) {
        pendingShowDanmaku = preferences.getBoolean("showDanmaku", true);
        pendingShowMagic = preferences.getBoolean("showMagicEmoji", true);
        pendingTransparency = preferences.getFloat("danmakuTransparency", -1.0F);
        pendingTextSizeScale = preferences.getFloat("danmakuTextSizeScale", -1.0F);
        pendingMaxLines = preferences.getInt("danmakuMaxmumLines", -1);

        String voiceChannelId = preferences.getString("voiceChannelId", "");
        String voiceExtraInfo = preferences.getString("voiceExtraInfo", "");
        int voiceUserId = preferences.getInt("voiceUserId", 0);
        boolean voiceRequestAudio = preferences.getBoolean("voiceRequestAudio", false);
        if (!voiceChannelId.isEmpty() && voiceUserId != 0) {
            try {
                MFStarterService.pendingVoiceJoin = new JSONObject();
                MFStarterService.pendingVoiceJoin.put("channelId", voiceChannelId);
                MFStarterService.pendingVoiceJoin.put("extraInfo", voiceExtraInfo);
                MFStarterService.pendingVoiceJoin.put("userId", voiceUserId);
                MFStarterService.pendingVoiceJoin.put("requestAudio", voiceRequestAudio);
            } catch (JSONException e) {
                e.printStackTrace();
                MFStarterService.pendingVoiceJoin = null;
            }
        }
        MFStarterService.voiceMuted = preferences.getBoolean("voiceMuteSpeaker", false);

        Set<String> blockedUsers = preferences.getStringSet("blockedUsers", null);
        if (blockedUsers != null) {
            blockedUserIds.clear();
            blockedUserIds.addAll(blockedUsers);
        }

        Set<String> orderEventTags = preferences.getStringSet("orderEventTag", null);
        if (orderEventTags != null) {
            eventTags.clear();
            for (String orderEventTag : orderEventTags) {
                // Entries are written by updateOrderEvents as tag:id, and only those that split
                // into exactly two parts are kept. "tagA:42" maps event 42 to tagA, while "a:b:1"
                // is skipped.
                String[] parts = orderEventTag.split(":");
                if (parts.length == 2) {
                    String pushTag = parts[0];
                    Integer orderEventId = Integer.valueOf(parts[1]);
                    eventTags.put(orderEventId, pushTag);
                }
            }
        }
    }

    /**
     * Ends a magic view held in magicLayout. It hides and detaches the view, posts its gif with
     * code 6, lowers the counter and starts the oldest queued magic. A null view or layout returns
     * before the counter is touched.
     */
    void removeMagicView(View view, GifDrawable gifDrawable, boolean finished) {
        if (view == null || magicLayout == null) {
            return;
        }

        view.setVisibility(View.GONE);
        magicLayout.removeView(view);

        if (gifDrawable != null) {
            Message msg = new Message();
            msg.what = 6;
            msg.obj = gifDrawable;
            mHandler.sendMessage(msg);
        }

        magicCounter.decrement();
        if (pendingMagicQueue.size() > 0) {
            int id = pendingMagicQueue.get(0).get("id");
            int type = pendingMagicQueue.get(0).get("type");
            pendingMagicQueue.remove(0);
            sendMagicMessage(id, type);
        }
    }

    /**
     * Reads a TextMessage whose extra is JSON, with body.data holding text, color, mode and
     * duration. A missing mode becomes type 1, a duration of 0 keeps the library default, and the
     * colour goes through parseColorOrDefault; no head or tail image is added (-1). Non-text
     * content yields an empty extra, which JSONObject rejects and the catch absorbs.
     */
    void handleDanmakuFromMessage(io.rong.imlib.model.Message message) {
        String senderUserId = message.getSenderUserId();
        MessageContent content = message.getContent();
        String extra = content instanceof TextMessage ? ((TextMessage) content).getExtra() : "";

        try {
            JSONObject body = new JSONObject(extra).optJSONObject("body");
            if (body != null) {
                JSONObject data = body.optJSONObject("data");
                if (data != null) {
                    String text = data.optString("text", "");
                    String color = data.optString("color", "");
                    int mode = data.optInt("mode", -1);
                    long duration = data.optLong("duration", 0L);
                    addImageDanmaku(senderUserId, text, mode == -1 ? 1 : mode, 36.0F,
                            parseColorOrDefault(color), 0, duration, -1, -1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one full-screen transparent window over everything else, then finds the views, builds
     * the DanmakuContext and registers the broadcast receiver. findViews must come before
     * initDanmaku, which prepares the danmaku view found there.
     */
    private void createFloatView() {
        Logger.i(LOG_TAG, "create float view");

        // Marked before any other work, so a repeated applyWatchingInfo never adds a second
        // overlay.
        floatViewCreated = true;

        floatLayoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        // A system alert window type, which needs the overlay permission, lets a Service show a
        // window without an Activity.
        floatLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        floatLayoutParams.format = PixelFormat.RGBA_8888;
        // Not touchable and not focusable, so key and touch input keep going to the app underneath
        // the comments.
        floatLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        floatLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        floatLayoutParams.x = 0;
        floatLayoutParams.y = 0;
        floatLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        floatLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        floatLayout = (RelativeLayout) LayoutInflater.from(getApplication())
                .inflate(R.layout.transparent_activity, null);

        windowManager.addView(floatLayout, floatLayoutParams);

        Logger.i(LOG_TAG, "mFloatLayout-->left" + floatLayout.getLeft());
        Logger.i(LOG_TAG, "mFloatLayout-->right" + floatLayout.getRight());
        Logger.i(LOG_TAG, "mFloatLayout-->top" + floatLayout.getTop());
        Logger.i(LOG_TAG, "mFloatLayout-->bottom" + floatLayout.getBottom());

        // Measure the width and height of the layout relative to its content.
        floatLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        floatLayout.setFocusable(true);
        floatLayout.setFocusableInTouchMode(true);
        floatLayout.requestFocus();
        floatLayout.setOnKeyListener(new EmptyKeyListener(this));

        findViews();
        initDanmaku();

        // Each action listed here is dispatched in FloatingReceiver. The receiver lives as long as
        // the overlay, and onDestroy unregisters it.
        floatReceiver = new FloatingReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.dorvafen.transparent.action.new_danmaku");
        intentFilter.addAction("tv.dorvafen.transparent.action.show_danmaku");
        intentFilter.addAction("tv.dorvafen.transparent.action.hide_danmaku");
        intentFilter.addAction("tv.dorvafen.transparent.action.join_voice_channel");
        intentFilter.addAction("tv.dorvafen.transparent.action.leave_voice_channel");
        intentFilter.addAction("tv.dorvafen.transparent.action.mute");
        intentFilter.addAction("tv.dorvafen.transparent.action.new_magic_emoji");
        intentFilter.addAction("tv.dorvafen.transparent.action.change_user");
        intentFilter.addAction("tv.dorvafen.transparent.action.change_chatroom");
        intentFilter.addAction("tv.dorvafen.transparent.action.block_user");
        intentFilter.addAction("tv.dorvafen.transparent.action.user_disconnected");
        intentFilter.addAction("tv.dorvafen.transparent.action.user_connected");
        intentFilter.addAction("tv.dorvafen.transparent.action.show_magicemoji");
        intentFilter.addAction("tv.dorvafen.transparent.action.order_event");
        intentFilter.addAction("tv.dorvafen.transparent.action.danmaku_transparency");
        intentFilter.addAction("tv.dorvafen.transparent.action.danmaku_textscale");
        registerReceiver(floatReceiver, intentFilter);
    }

    /**
     * Safe to call on every start: each listener is created and added only when its field is null,
     * so repeated applyWatchingInfo calls never register duplicates.
     */
    private void registerRongListeners() {
        if (messageListener == null) {
            messageListener = new RongMessageReceiver(this);
            RongIMManager.getInstance().addMessageListener(messageListener);
        }

        if (connectionListener == null) {
            connectionListener = new RongConnectionStatusListener(this);
            RongIMManager.getInstance().addStatusListener(connectionListener);
        }
    }

    private void unregisterRongListeners() {
        if (messageListener != null) {
            RongIMManager.getInstance().removeMessageListener(messageListener);
            messageListener = null;
        }

        if (connectionListener != null) {
            RongIMManager.getInstance().removeStatusListener(connectionListener);
            connectionListener = null;
        }
    }

    /**
     * Puts every static pending value back to its nothing-pending default and clears the voice
     * state in MFStarterService, so the next instance does not pick up requests meant for this
     * one.
     */
    private void resetStaticState() {
        MFStarterService.pendingVoiceJoin = null;
        MFStarterService.voiceMuted = false;
        pendingBlockedUsers = null;
        pendingOrderEvents = null;
        pendingTransparency = -1.0F;
        pendingTextSizeScale = -1.0F;
        pendingMaxLines = -1;
        pendingShowDanmaku = true;
        pendingShowMagic = true;
    }

    /**
     * The user and magic flags return to allowed, while danmakuStatusFromSdk keeps its value
     * across instances.
     */
    private void resetDanmakuState() {
        danmakuStatusFromUser = 1;
        magicStatusFromSdk = 1;
        showMagicEmoji = true;
    }

    /**
     * danmakuView is looked up unless Globals.channel is nodanmaku while Globals.startCount is 0.
     * When skipped it stays null, and every danmaku method returns early. The three support gifs
     * are built in code, all bottom-aligned: home left of the progress bar, away right of it, and
     * the result gif centred.
     */
    private void findViews() {

        if (!Globals.channel.equalsIgnoreCase("nodanmaku")
                || Globals.startCount != 0) {
            danmakuView = (IDanmakuView) floatLayout.findViewById(R.id.danmaku_view);
        }

        magicLayout = (RelativeLayout) floatLayout.findViewById(R.id.magic_layout);
        notificationLayout = (RelativeLayout) floatLayout.findViewById(R.id.notification_layout);
        notificationText = (TextView) floatLayout.findViewById(R.id.notification_text_view);
        notificationImage = (ImageView) floatLayout.findViewById(R.id.notification_image_view);

        interactionLayout = (RelativeLayout) floatLayout.findViewById(R.id.interaction_layout);

        supportProgress = (ProgressBar) floatLayout.findViewById(R.id.supportRate);

        RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        homeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        homeParams.addRule(RelativeLayout.LEFT_OF, R.id.supportRate);
        homeSupportGif = new GifImageView(this);
        interactionLayout.addView(homeSupportGif, homeParams);

        RelativeLayout.LayoutParams awayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        awayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        awayParams.addRule(RelativeLayout.RIGHT_OF, R.id.supportRate);
        awaySupportGif = new GifImageView(this);
        interactionLayout.addView(awaySupportGif, awayParams);

        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        interactionGif = new GifImageView(this);
        interactionLayout.addView(interactionGif, centerParams);


        videoView = (VideoView) floatLayout.findViewById(R.id.video_view);
    }

    /**
     * Builds the DanmakuContext with style 2 and value 2.0, no merging of equal comments, scroll
     * speed factor 1.8 and text scale 1.7. A spanned stuffer lets ImageSpan heads and tails draw,
     * type 1 is limited to 5 lines, and types 1 and 5 may not overlap. Pending settings are
     * applied after the context exists because their setters need it. The view is prepared with an
     * empty parser, so comments only arrive live.
     */
    private void initDanmaku() {
        Logger.i(LOG_TAG, "init danmaku start");
        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(1, 5); // 滚动弹幕最大显示5行

        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair =
                new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);

        danmakuContext = DanmakuContext.create();

        Logger.d(LOG_TAG, "android version: " + Build.VERSION.SDK_INT);

        // The bundled emoji font is loaded only for isDomyDevice() on API 19 or newer. If loading
        // fails, the default typeface stays.
        if(MfLinkUtils.isDomyDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.d(LOG_TAG, "load local typeface for domy");
            try {
                Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/NotoColorEmoji.ttf");
                danmakuContext.setTypeface(typeface);
            } catch (Exception e) {
                Log.i(LOG_TAG, "load local typeface(NotoColorEmoji.ttf) failed");
            }
        }

        danmakuContext.setDanmakuStyle(2, 2.0F)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.8f)
                .setScaleTextSize(1.7f)
                .setCacheStuffer(new SpannedCacheStuffer(), null)
                .setMaximumLines(maxLinesPair) // 设置最大显示行数
                .preventOverlapping(overlappingEnablePair); // 设置禁止重叠

        if (pendingTransparency > 0) {
            setTransparency(pendingTransparency);
            pendingTransparency = -1.0F;
        }

        if(pendingTextSizeScale > 0) {
            setTextSizeScale(pendingTextSizeScale);
            pendingTextSizeScale = -1.0F;
        }

        // Zero counts as pending here, and setMaxLines turns it into no line limit.
        if (pendingMaxLines >= 0) {
            setMaxLines(pendingMaxLines);
            pendingMaxLines = -1;
        }

        if (danmakuView != null) {
            // A null stream gives EmptyDanmakuParser, so nothing is preloaded.
            danmakuParser = createDanmakuParser(null);

            danmakuView.setCallback(new DanmakuPreparedListener(this));
            danmakuView.setOnDanmakuClickListener(new DanmakuClickListener(this));
            danmakuView.prepare(danmakuParser, danmakuContext);

            danmakuView.showFPS(false);
            danmakuView.enableDanmakuDrawingCache(false);

            ((View) danmakuView).setOnClickListener(new EmptyClickListener(this));
        }

        Logger.i(LOG_TAG, "init danmaku end");
    }

    /**
     * 设置是否显示弹幕
     */
    final void showDanmaku() {

        // Needs the view prepared and all three sources (user, SDK, server) at 1. While the view
        // is missing or unprepared, the wish is kept in pendingShowDanmaku. Only a real show is
        // persisted and reported.
        Logger.i(LOG_TAG, "showDanmaku view");

        if (danmakuView == null || !danmakuView.isPrepared()) {
            Logger.i(LOG_TAG,
                    "mDanmakuView is null or not prepared, set mPreShowDanmaku as false");
            pendingShowDanmaku = true;
            return;
        }

        if (danmakuStatusFromUser == 0) {
            Logger.w(LOG_TAG, "showDanmaku view failed, mDanmakuStatusFromUser is 0");
            return;
        }

        if (danmakuStatusFromSdk == 0) {
            Logger.w(LOG_TAG, "showDanmaku view failed, mDanmakuStatusFromSDK is 0");
            return;
        }

        if (danmakuStatusFromServer == 0) {
            Logger.w(LOG_TAG, "showDanmaku view failed, mDanmakuStatusFromServer is 0");
            return;
        }

        danmakuView.show();
        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putBoolean("showDanmaku", true);
        editor.commit();
        LaunchStatsReporter.getInstance(getApplicationContext()).reportDanmakuShown();
        FeedbackReporter.getInstance().reportDanmakuShown();
    }

    /**
     * 设置是否显示弹幕
     */
    final void hideDanmaku() {

        // Hiding has no status checks. An unprepared view only records pendingShowDanmaku as
        // false; a prepared one hides, persists showDanmaku as false and reports.
        Logger.i(LOG_TAG, "hideDanmaku view");

        if (danmakuView == null || !danmakuView.isPrepared()) {
            Logger.i(LOG_TAG,
                    "mDanmakuView is null or not prepared, set mPreShowDanmaku as false");
            FloatingService.pendingShowDanmaku = false;
            return;
        }

        danmakuView.hide();
        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putBoolean("showDanmaku", false);
        editor.commit();
        LaunchStatsReporter.getInstance(getApplicationContext()).reportDanmakuHidden();
        FeedbackReporter.getInstance().reportDanmakuHidden();
    }

    /**
     * Removes every comment on screen. quitChatRoom calls it on each room change, so comments from
     * the old room vanish. Does nothing without a prepared view.
     */
    private void clearDanmakuOnScreen() {
        Logger.i(LOG_TAG, "clear danmaku on screen");

        if (danmakuView == null) {
            Logger.w(LOG_TAG, "clear danmaku error, mDanmakuView is null");
            return;
        }

        if (!danmakuView.isPrepared()) {
            Logger.w(LOG_TAG, "clear danmaku error, mDanmakuView not prepared");
            return;
        }

        danmakuView.removeAllDanmakus(true);
    }

    /**
     * Broadcast path: plain text with priority 0 and the library's default duration.
     */
    private void addSimpleDanmaku(String sender, String text, int type, float textSize,
            int textColor) {
        addTextDanmaku(sender, text, type, textSize, textColor, 0, 0L);
    }

    /**
     * Builds one live comment of the given library type. It is timed 1200 ms ahead of the view
     * clock, and its size is density times the given size: density 1.5 and 36 give 54 px. A
     * positive duration overrides the default. The current user's own text turns red with a red
     * border and priority 1, and on bar devices connected users get colour 0xFFE8760C.
     */
    private void addTextDanmaku(String sender, String text, int type, float textSize,
            int textColor, int priority, long duration) {
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null || danmakuView == null) {
            Logger.w(LOG_TAG, "addDanmaku error, mDanmakuView is null");
            return;
        }

        // Only logged: comments are still added while the view is hidden.
        if(!danmakuView.isShown()){
            Logger.d(LOG_TAG,"danmaku is hide");
        }

        danmaku.text = text;
        danmaku.padding = 5;
        // Priority is stored as a byte, so the value is cast; own messages are forced to 1 below.
        danmaku.priority = (byte) priority;
        danmaku.isLive = true;
        danmaku.time = danmakuView.getCurrentTime() + 1200L;
        danmaku.textSize = (danmakuParser.getDisplayer().getDensity()) * (textSize);
        danmaku.textColor = textColor;
        danmaku.textShadowColor = Color.BLACK;
        if(duration > 0) {
            danmaku.duration = new Duration(duration);
        }

        if (sender != null && sender.equals(userId)) {
            danmaku.borderColor = (Color.RED);
            danmaku.textColor = Color.RED;
            danmaku.priority = (1);
        } else if (sender != null && MfLinkUtils.isBarDevice()
                && ConnectedUsersManager.getInstance(FloatingService.this).isUserConnected(sender)) {
            danmaku.textColor = 0xFFE8760C;
        }

        Logger.d(LOG_TAG, "mDanmakuView, addDanmaku");
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * Same as addTextDanmaku, except that the text is a SpannableStringBuilder from
     * buildMagicText, so head and tail images can ride along, and the shadow is transparent.
     */
    private void addImageDanmaku(String sender, String text, int type, float textSize,
                                int textColor, int priority, long duration, int headMagicID, int tailMagicId) {
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(type);
        if (danmaku == null || danmakuView == null) {
            Logger.w(LOG_TAG, "addDanmaku error, mDanmakuView is null");
            return;
        }

        if(!danmakuView.isShown()){
            Logger.d(LOG_TAG,"danmaku is hide");
        }

        danmaku.text = buildMagicText(text, headMagicID, tailMagicId);
        danmaku.padding = 5;
        danmaku.priority = (byte) priority;
        danmaku.isLive = true;
        danmaku.time = danmakuView.getCurrentTime() + 1200L;
        danmaku.textSize = (danmakuParser.getDisplayer().getDensity()) * (textSize);
        danmaku.textColor = textColor;
        danmaku.textShadowColor = Color.TRANSPARENT;
        if(duration > 0) {
            danmaku.duration = new Duration(duration);
        }

        if (sender != null && sender.equals(userId)) {
            danmaku.borderColor = (Color.RED);
            danmaku.textColor = Color.RED;
            danmaku.priority = (1);
        } else if (sender != null && MfLinkUtils.isBarDevice()
                && ConnectedUsersManager.getInstance(FloatingService.this).isUserConnected(sender)) {
            danmaku.textColor = 0xFFE8760C;
        }

        danmakuView.addDanmaku(danmaku);
        Logger.d(LOG_TAG, "danmaku added");
    }

    /**
     * Static entry for magic emoji messages; without a live instance the message is dropped.
     */
    public static void onDanmakuMessage(int magicId, String sender, String rongRoomId, int messageMode,
            int magicType, String userInfo, String magicEmojiName, String magicEmojiUrl) {

        if (mFloatingService == null) {
            Logger.i(LOG_TAG, "handleDanmakuMessage failed, mFloatingService is null");
            return;
        }

        mFloatingService.handleMagicEmojiMessage(magicId, sender, rongRoomId, messageMode, magicType,
                userInfo, magicEmojiName, magicEmojiUrl);
    }

    /**
     * -2 and -3 are parseMagicId's format errors. An unknown emoji is registered when a URL comes
     * with it and dropped otherwise. A known emoji whose URL changed is marked with setNewUrl, so
     * MagicEmojiTask downloads it again. Mode 1 is always shown, and mode 0 only when the sender
     * is the current user. The room id is compared before the animation and again before the text
     * note.
     */
    final void handleMagicEmojiMessage(int magicId, String sender, String rongRoomId, int messageMode, int magicType, String userInfo, String magicEmojiName, String magicEmojiUrl) {

        if (magicId == -2 || magicId == -3) {
            Logger.d(LOG_TAG, "magic emoji format not correct");
        } else {

            if (!magicEmojiManager.isEmojiExist(magicId)) {
                if(magicEmojiUrl != null && !magicEmojiUrl.trim().isEmpty()) {
                    magicEmojiManager.addEmoji(magicId, magicEmojiName, magicEmojiUrl);
                } else {
                    Logger.d(LOG_TAG, "magic emoji not exists:" + magicId);
                    return;
                }
            } else {
                // process the same path but new url
                if (magicEmojiUrl != null && !magicEmojiUrl.trim().isEmpty()) {
                    EmojiItem emojiItem = magicEmojiManager.findEmojiById(magicId);
                    if (!magicEmojiUrl.equals(emojiItem.getUrl())) {
                        emojiItem.setNewUrl(magicEmojiUrl);
                    }
                }
            }

            if ((messageMode == 0 && sender.equals(userId)) || messageMode == 1) {

                Logger.d(LOG_TAG, "magic emoji[" + magicId + "], show it");
                if (!rongRoomId.equals(chatRoomId)) {
                    Logger.i(LOG_TAG, "mRongIMChatRoomId changed, discard magic");
                    return;
                }

                sendMagicMessage(magicId, magicType);

                // The note is R.string.magic_sender filled with userInfo and the emoji name. It is
                // shown as scrolling type 1 at size 30, red, with priority 1, unless it contains a
                // sensitive word.
                String showText = String.format(getResources().getString(R.string.magic_sender),
                        userInfo, magicEmojiName);

                if (SensitiveWordManager.getInstance().containsSensitiveWord(showText)) {
                    Logger.i(LOG_TAG, "magic message has sensitive word, do not show it");
                } else {
                    if (!rongRoomId.equals(chatRoomId)) {
                        Logger.i(LOG_TAG, "mRongIMChatRoomId changed, discard magic note");
                        return;
                    }

                    addTextDanmaku(sender, showText, 1, 30.0F, Color.RED, 1, 0L);
                }
            }
        }
    }

    /**
     * Static entry for text messages; without a live instance the message is dropped.
     */
    public static void onDanmakuMessage(String text, String sender, String rongRoomId, int priority,
            String screenName, String color, int type, long duration, int headMagicId, int tailMagicId) {

        if (mFloatingService == null) {
            Logger.i(LOG_TAG, "handleDanmakuMessage failed, mFloatingService is null");
            return;
        }

        mFloatingService.handleTextMessage(text, sender, rongRoomId, priority, screenName,
                color, type, duration, headMagicId, tailMagicId);
    }

    /**
     * Wraps the text with optional images. Each id of 0 or more loads that DanmakuImageManager
     * image as a square of side 70 × danmakuTextSizeScale (scale 1.5 gives 105 px), with alpha
     * taken from danmakuTransparency. A 4-character placeholder is added for each image that
     * loaded and covered by an ImageSpan. "hi" with both images becomes "headhitail", with spans
     * at 0–4 and 6–10. A failed load leaves that side as plain text.
     */
    private SpannableStringBuilder buildMagicText(String text, int headMagicID, int tailMagicId) {

        ImageSpan headSpan = null;
        ImageSpan tailSpan = null;

        int w = (int)(danmakuTextSizeScale * 70.0F);
        int h = (int)(danmakuTextSizeScale * 70.0F);
        Logger.d(LOG_TAG, "mDanmakuTextSizeScale:" + danmakuTextSizeScale);
        Logger.d(LOG_TAG, "w:" + w);
        Logger.d(LOG_TAG, "h:" + h);

        if(headMagicID >= 0) {
            String headPath = DanmakuImageManager.getInstance(this).findImageById(headMagicID).getPath();
            Bitmap headBitmap = MfLinkUtils.loadBitmap(headPath, w, h, true);
            if (headBitmap != null) {
                Drawable headDrawable = new BitmapDrawable(getResources(), headBitmap);
                headDrawable.setBounds(0, 0, w, h);
                headDrawable.setAlpha((int)(danmakuTransparency * 255.0F));
                headSpan = new ImageSpan(headDrawable, ImageSpan.ALIGN_BOTTOM);
            }
        }

        if(tailMagicId >= 0) {
            String tailPath = DanmakuImageManager.getInstance(this).findImageById(tailMagicId).getPath();
            Bitmap tailBitmap = MfLinkUtils.loadBitmap(tailPath, w, h, true);
            if(tailBitmap != null) {
                Drawable tailDrawable = new BitmapDrawable(getResources(), tailBitmap);
                tailDrawable.setBounds(0, 0, w, h);
                tailDrawable.setAlpha((int)(danmakuTransparency * 255.0F));
                tailSpan = new ImageSpan(tailDrawable, ImageSpan.ALIGN_BOTTOM);
            }
        }

        String contentText = text;

        if (headSpan != null) {
            contentText = "head" + contentText;
        }
        if (tailSpan != null) {
            contentText = contentText + "tail";
        }

        SpannableStringBuilder ss = new SpannableStringBuilder(contentText);
        if (tailSpan != null) {
            // The tail span is measured from the full length, so it covers the last four
            // characters whether or not a head was added.
            ss.setSpan(tailSpan, contentText.length() - 4, contentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (headSpan != null) {
            ss.setSpan(headSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * Order matters. The maxline= and color= commands are consumed first, even when text display
     * is off; then the display type, sensitive words and the block list filter the text. Own
     * messages get priority 1 and pass the block list. Bar devices prefix the sender name using
     * R.string.danmaku_sender, and a room mismatch drops the text just before it is added.
     */
    final void handleTextMessage(String text, String userId, String rongRoomId,
                           int priority, String screenName, String color, int type, long duration, int headMagicId, int tailMagicId) {

        if (isSetMaxLinesCmd(userId, text) || setColorByMessage(userId, text)) {
            return;
        }

        if (danmakuDisplayType != 0) {
            Logger.d(LOG_TAG, "not display danmaku type, ignore it");
            return;
        }

        if (SensitiveWordManager.getInstance().containsSensitiveWord(text)) {
            Logger.i(LOG_TAG, "message with sensitive word, ignore it");
            return;
        }

        if (userId.equals(FloatingService.this.userId)) {
            priority = 1;
        }

        if (!userId.equals(FloatingService.this.userId) && blockedUserIds.contains(userId)) {
            return;
        }

        Logger.d(LOG_TAG, "text message, add danmaku");

        String showText;
        if (MfLinkUtils.isBarDevice()) {
            String displayName = screenName;

            // Names longer than 10 characters are cut to 8 plus an ellipsis: "ABCDEFGHIJKL" (12)
            // becomes "ABCDEFGH...", while a name of exactly 10 stays whole.
            if (screenName.length() > 10) {
                displayName = screenName.substring(0, 8) + "...";
            }
            showText = String.format(getResources().getString(R.string.danmaku_sender), displayName,
                    text);
        } else {
            showText = text;
        }

        int intColor = parseColorOrDefault(color);

        // add the danmaku to the screen
        if (!rongRoomId.equals(chatRoomId)) {
            Logger.i(LOG_TAG, "mRongIMChatRoomId changed, discard danmaku");
            return;
        }

        // isDomyDevice() uses plain text danmaku, so head and tail images are not shown there.
        if (MfLinkUtils.isDomyDevice()) {
            addTextDanmaku(userId, showText, type, 36.0F, intColor, priority, duration);
        } else {
            addImageDanmaku(userId, showText, type, 36.0F, intColor, priority, duration, headMagicId, tailMagicId);
        }
    }

    /**
     * Fetches one magic emoji in the background and shows it on the UI thread in one of three
     * ways. Type 0 slides a still image across the screen, type 1 plays a gif once in its own
     * system window at a random place, and type 2 slides a looping gif. The target layout is held
     * through a WeakReference, and if it has been collected by onPostExecute the magic is dropped.
     */
    @SuppressLint("NewApi")
    class MagicEmojiTask extends AsyncTask<Void, Void, Void> {
        final FloatingService service = FloatingService.this;

        ImageView magicImageView;
        private Animation magicAnimation;
        private RelativeLayout.LayoutParams magicLayoutParams;
        GifImageView magicGifView;
        GifDrawable magicGifDrawable;
        RelativeLayout magicGifLayout;
        WindowManager.LayoutParams magicWindowParams;
        private WeakReference<RelativeLayout> layoutRef;
        private int magicId;
        private int magicType;
        private EmojiItem magicFile;

        /**
         * The emoji is looked up at construction. A null result makes doInBackground return at
         * once and onPostExecute drop the magic.
         */
        public MagicEmojiTask(RelativeLayout magicLayout, int magicId, int magicType) {

            layoutRef = new WeakReference<RelativeLayout>(magicLayout);
            this.magicId = magicId;
            this.magicType = magicType;
            magicFile = magicEmojiManager.findEmojiById(this.magicId);
        }

        /**
         * Type 1 setup. It loads the gif to play once and scales the view by Globals.retryLimit /
         * 1920: below 0.1 falls back to 1, and 0.9–1.1 leaves it unscaled. The gif's window goes
         * at a random point that keeps it on screen. Failures leave magicGifDrawable null, which
         * onPostExecute treats as nothing to show.
         */
        private void loadGifMagic() {

            int hOffset, wOffset;
            magicGifLayout = new RelativeLayout(FloatingService.this);
            String imagePath = magicFile.getPath();
            Logger.d(LOG_TAG, "load image: " + imagePath);
            File gifFile = new File(imagePath);
            if (!gifFile.exists()) {
                Logger.d(LOG_TAG, "gif file does not exist");
                return;
            }

            try {
                magicGifDrawable = new GifDrawable(imagePath);
                magicGifDrawable.addAnimationListener(new GifCompleteListener(this));
                magicGifDrawable.setLoopCount(1);
                magicGifView.setImageDrawable(magicGifDrawable);

                // Globals.retryLimit 1280 gives 0.667, so the gif is drawn at two thirds of its
                // size; 1920 gives 1.0 and no scaling.
                float scale = Globals.retryLimit / 1920.0f;
                Logger.i(LOG_TAG, "scale:" + scale);
                if (scale < 0.1) {
                    scale = 1.0F;
                }
                if (scale < 0.9 || scale > 1.1) {
                    magicGifView.setScaleX(scale);
                    magicGifView.setScaleY(scale);
                }
            } catch (IOException e) {
                magicGifDrawable = null;
                e.printStackTrace();
                return;
            } catch (OutOfMemoryError oom) {
                magicGifDrawable = null;
                oom.printStackTrace();
                return;
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int dmHeight = dm.heightPixels;
            int dmWidth = dm.widthPixels;
            Logger.i(LOG_TAG, "dmHeight:" + dmHeight);
            Logger.i(LOG_TAG, "dmWidth:" + dmWidth);

            int intrinsicHeight = magicGifDrawable.getIntrinsicHeight();
            int intrinsicWidth = magicGifDrawable.getIntrinsicWidth();
            Logger.i(LOG_TAG, "gif intrinsicHeight:" + intrinsicHeight);
            Logger.i(LOG_TAG, "gif intrinsicWidth:" + intrinsicWidth);
            // The random offsets range over the free space. A 1080 px screen, a 200 px gif and
            // random 0.5 give y 440, so a gif that fits never starts off screen.
            hOffset = (int) (Math.random() * (dmHeight - intrinsicHeight));
            wOffset = (int) ((dmWidth - intrinsicWidth) * Math.random());

            Logger.i(LOG_TAG, "hOffset:" + hOffset);
            Logger.i(LOG_TAG, "wOffset:" + wOffset);

            magicWindowParams = new WindowManager.LayoutParams();
            magicWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            magicWindowParams.format = PixelFormat.RGBA_8888;
            magicWindowParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            magicWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            magicWindowParams.x = wOffset;
            magicWindowParams.y = hOffset;
            magicWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            magicWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            magicLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        /**
         * Cleans up after a type 1 gif window. While a clear is in progress it returns without
         * touching anything. Otherwise the window is released only if it is still listed in
         * magicViews, which keeps removeView from running twice, and then the next queued magic
         * starts.
         */
        public void onMagicFinished(RelativeLayout parentview) {

            if (null == parentview) {
                return;
            }

            if (isClearingMagic) {
                Logger.d(LOG_TAG, "is clearing magic, no need remove float alert window");
                return;
            }

            if (magicViews.contains(parentview)) {
                magicViews.remove(parentview);
                releaseMagicLayout(parentview);
            }

            magicCounter.decrement();
            if (pendingMagicQueue.size() > 0) {
                int i = pendingMagicQueue.get(0).get("id");
                int type = pendingMagicQueue.get(0).get("type");
                pendingMagicQueue.remove(0);
                sendMagicMessage(i, type);
            }
        }

        /**
         * Retries the download every second while downloadEmoji returns 1. It gives up when the
         * result is -1 and no file is on disk. Visibility is checked here and again in
         * onPostExecute, because the user may hide magic while the download runs.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Logger.d(LOG_TAG, "MagicEmojiTask doInBackground");

            if (magicFile == null) {
                return null;
            }

            int downloadState = 0;
            do {
                // A file already on disk without a new URL skips the download, leaving
                // downloadState at 0.
                if (!magicFile.exists() || magicFile.hasNewUrl()) {
                    downloadState = magicEmojiManager.downloadEmoji(magicFile);
                }

                if (downloadState == 1) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (downloadState == 1);

            if (downloadState == -1 && !magicFile.exists()) {
                Logger.i(LOG_TAG, "download magic pic failed");
                return null;
            }

            magicImageView = new ImageView(FloatingService.this);
            magicGifView = new GifImageView(FloatingService.this);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int dmHeight = dm.heightPixels;
            int dmWidth = dm.widthPixels;
            Logger.i(LOG_TAG, "dmHeight:" + dmHeight);
            Logger.i(LOG_TAG, "dmWidth:" + dmWidth);
            double hRandom = Math.random();
            double wRandom = Math.random();
            Logger.i(LOG_TAG, "hRandom:" + hRandom);
            Logger.i(LOG_TAG, "wRandom:" + wRandom);

            if (!isMagicShown()) {
                Logger.d(LOG_TAG, "isShowMagic() is changed:" + isMagicShown());
                return null;
            }

            if (magicType == 0) {
                String imagePath = magicFile.getPath();
                Logger.d(LOG_TAG, "load image: " + imagePath);
                Bitmap bitmap = MfLinkUtils.loadBitmap(imagePath, 0, 0, true);
                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    Logger.d(LOG_TAG, "load image from cache: " + imagePath);
                    magicImageView.setImageDrawable(drawable);
                    magicLayoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    Logger.i(LOG_TAG, "image intrinsicHeight:" + intrinsicHeight);
                    // Random top margin within the free height: screen 1080, image 280 and random
                    // 0.25 give 200 px.
                    int hOffset = (int) ((dmHeight - intrinsicHeight) * hRandom);
                    Logger.i(LOG_TAG, "hOffset:" + hOffset);
                    magicLayoutParams.topMargin = hOffset;

                    // Moves from one parent width to the right (just off the right edge) to minus
                    // its own width (just off the left edge) over 12 s, with no vertical movement.
                    magicAnimation =
                            new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    magicAnimation.setDuration(12000L);
                    magicAnimation.setAnimationListener(new AnimationHideListener(this));
                }
            } else if (magicType == 1) {
                loadGifMagic();
            } else if (magicType == 2) {
                String imagePath = magicFile.getPath();
                Logger.d(LOG_TAG, "load image: " + imagePath);
                File gifFile = new File(imagePath);
                if (!gifFile.exists()) {
                    Logger.d(LOG_TAG, "gif file does not exist");
                    return null;
                }

                try {
                    magicGifDrawable = new GifDrawable(imagePath);
                    // Loop count 0 makes the gif repeat for the whole 12 s slide, unlike type 1,
                    // which plays once.
                    magicGifDrawable.setLoopCount(0);
                    magicGifView.setImageDrawable(magicGifDrawable);

                    float scale = Globals.retryLimit / 1920.0f;
                    Logger.i(LOG_TAG, "scale:" + scale);
                    if (scale < 0.1) {
                        scale = 1.0F;
                    }
                    if (scale < 0.9 || scale > 1.1) {
                        magicGifView.setScaleX(scale);
                        magicGifView.setScaleY(scale);
                    }
                    magicLayoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    magicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    int intrinsicHeight = magicGifDrawable.getIntrinsicHeight();
                    Logger.i(LOG_TAG, "image intrinsicHeight:" + intrinsicHeight);
                    int hOffset = (int) ((dmHeight - intrinsicHeight) * hRandom);
                    Logger.i(LOG_TAG, "hOffset:" + hOffset);
                    magicLayoutParams.topMargin = hOffset;

                    magicAnimation =
                            new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    magicAnimation.setDuration(12000L);
                    magicAnimation.setAnimationListener(new AnimationStopListener(this));
                } catch (IOException e) {
                    magicGifDrawable = null;
                    e.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    magicGifDrawable = null;
                    oom.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread, and every path that shows nothing lowers magicCounter. Types 0
         * and 2 are added to the magic layout and animated. Type 1 is added straight to the window
         * manager and listed in magicViews so it can be removed later. Only a shown magic is
         * reported.
         */
        @Override
        protected void onPostExecute(Void result) {
            Logger.d(LOG_TAG, "MagicEmojiTask onPostExecute");
            if (layoutRef == null) {
                magicCounter.decrement();
                return;
            }

            RelativeLayout layout = layoutRef.get();
            if (layout == null) {
                magicCounter.decrement();
                return;
            }

            // && binds before ||, so this returns when both views are missing or when no layout
            // params were built.
            if (magicImageView == null && magicGifView == null || magicLayoutParams == null) {
                magicCounter.decrement();
                return;
            }

            if (!isMagicShown()) {
                Logger.d(LOG_TAG, "isShowMagic() is changed:" + isMagicShown());
                magicCounter.decrement();
                return;
            }

            if (magicType == 0) {
                if (magicAnimation == null) {
                    magicCounter.decrement();
                    return;
                }
                layout.addView(magicImageView, magicLayoutParams);
                magicImageView.startAnimation(magicAnimation);
            } else if (magicType == 1) {
                if (magicGifDrawable == null) {
                    magicCounter.decrement();
                    return;
                }
                magicGifLayout.addView(magicGifView, magicLayoutParams);
                windowManager.addView(magicGifLayout, magicWindowParams);
                magicViews.add(magicGifLayout);
                magicGifDrawable.start();
            } else if (magicType == 2) {
                if (magicGifDrawable == null || magicAnimation == null) {
                    magicCounter.decrement();
                    return;
                }
                layout.addView(magicGifView, magicLayoutParams);
                magicGifDrawable.start();
                magicGifView.startAnimation(magicAnimation);
            }

            LaunchStatsReporter.getInstance(getApplicationContext()).reportMagicReceived(chatRoomId,
                    String.valueOf(magicId));
            FeedbackReporter.getInstance().reportMagicReceived(chatRoomId, String.valueOf(magicId));
        }
    }

    /**
     * Removes a gif magic window, then posts every gif drawable inside it to mHandler with code 6.
     * It is synchronized on the service, so two callers cannot release windows at the same time.
     */
    synchronized void releaseMagicLayout(RelativeLayout layout) {
        if (layout == null) {
            return;
        }

        windowManager.removeView(layout);

        for (int i = 0; i < layout.getChildCount(); i++) {
            View subView = layout.getChildAt(i);
            if (subView instanceof GifImageView) {
                GifDrawable gifPlay =
                        (GifDrawable) ((GifImageView) subView).getDrawable();
                if (gifPlay != null) {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = gifPlay;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * One-shot 10-minute countdown (600000 ms) that ends by posting code 5. It is skipped for
     * isDomyDevice(), and a running countdown is not restarted.
     */
    private void startUserDisconnectedTimer() {
        if (MfLinkUtils.isDomyDevice()) {
            Logger.d(LOG_TAG, "Don't startUserDisconnectedTimer for domy");
            return;
        }

        // start timer
        if (userDisconnectTimer == null && userDisconnectTask == null) {
            userDisconnectTimer = new Timer();
            userDisconnectTask = new UserDisconnectTask();

            userDisconnectTimer.schedule(userDisconnectTask, 600000L);
        }

        Logger.d(LOG_TAG, "mUserDisconnectedTimer is started");
    }

    /**
     * Cancels the countdown if there is one, and always posts code 16, even when no countdown was
     * running.
     */
    private void stopUserDisconnectedTimer() {
        if (userDisconnectTask != null) {
            userDisconnectTask.cancel();
            userDisconnectTask = null;
        }

        if (userDisconnectTimer != null) {
            userDisconnectTimer.cancel();
            userDisconnectTimer = null;
        }

        mHandler.sendEmptyMessage(16);
        Logger.d(LOG_TAG, "mUserDisconnectedTimer is stopped");
    }

    private class UserDisconnectTask extends TimerTask {

        @Override
        public void run() {

            if (MfLinkUtils.isDomyDevice()) {
                Logger.d(LOG_TAG, "Don't notify user disconnected for domy");
                return;
            }

            // show the dialog
            mHandler.sendEmptyMessage(5);
        }
    }

    /**
     * Cancelable yes/no dialog, kept in disconnectDialog. The system alert window type lets it
     * appear from a Service without an Activity.
     */
    final void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FloatingService.this);
        builder.setTitle(R.string.notification)
                .setMessage(R.string.user_disconnected)
                .setCancelable(true);

        builder.setPositiveButton(R.string.yes, new ConnectCancelListener(this));
        builder.setNegativeButton(R.string.no, new DialogDismissListener(this) );

        disconnectDialog = builder.create();
        disconnectDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        disconnectDialog.show();
    }

    public static String getChatRoomId() {
        if (mFloatingService == null) {
            return "";
        }

        return mFloatingService.chatRoomId;
    }


    public static String getCurrentUserId() {
        if (mFloatingService == null) {
            return "";
        }

        return mFloatingService.userId;
    }

    /**
     * Stores the new ids and persists them for recovery; the room and the IM connection are left
     * as they are.
     */
    private void changeUser(String token, String uid, String mobileDeviceId) {
        this.userId = uid;
        this.mobileDeviceId = mobileDeviceId;

        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putString("userId", userId);
        editor.putString("mobileDeviceId", this.mobileDeviceId);
        editor.commit();
    }

    /**
     * Writes the current time every 10 s after a 1 s delay. onStart's recovery path only revives
     * the service when this stamp is under 60 s old.
     */
    private class TimeUpdateTask extends TimerTask {

        @Override
        public void run() {
            SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
            editor.putLong("timeRunning", System.currentTimeMillis());
            editor.commit();
        }
    }
    /**
     * A non-null timer and task pair means the stamp is already being written, so a second call
     * keeps the running schedule.
     */
    private void startUpdateTimeTimer() {
        // start the timer
        if (timeUpdateTimer == null && timeUpdateTask == null) {
            timeUpdateTimer = new Timer();
            timeUpdateTask = new TimeUpdateTask();

            timeUpdateTimer.schedule(timeUpdateTask, 1000L, 10000L);
        }

        Logger.d(LOG_TAG, "mUpdateTimeTimer is started");
    }

    private void stopUpdateTimeTimer() {
        if (timeUpdateTask != null) {
            timeUpdateTask.cancel();
            timeUpdateTask = null;
        }

        if (timeUpdateTimer != null) {
            timeUpdateTimer.cancel();
            timeUpdateTimer = null;

        }

        Logger.d(LOG_TAG, "mUpdateTimeTimer is stopped");
    }
    /**
     * Polls every 5 s. While comments are shown with a hide start scheduled, or hidden with an end
     * scheduled, it refetches event info once 20 s have passed that time, then stops polling. A
     * hide start at T fires on the first poll after T + 20000 ms.
     */
    private class DanmakuStatusCheckTask extends TimerTask {

        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();
            if ((danmakuStatusFromServer == 1 && hideDanmakuStartTime > 0L
                    && currentTime > hideDanmakuStartTime + 20000L)
                    || (danmakuStatusFromServer == 0 && hideDanmakuEndTime > 0L
                    && currentTime > hideDanmakuEndTime + 20000L)) {
                fetchEventInfo(eventId);
                // Cancelling its own timer from run is allowed: the current run finishes and no
                // further run happens.
                stopCheckDanmakuTimer();
            }
        }
    }

    final void startCheckDanmakuTimer() {
        // start timer
        if (danmakuCheckTimer == null && danmakuCheckTask == null) {
            danmakuCheckTimer = new Timer();
            danmakuCheckTask = new DanmakuStatusCheckTask();

            danmakuCheckTimer.schedule(danmakuCheckTask, 1000L, 5000L);
        }

        Logger.d(LOG_TAG, "mCheckDanmakuStatusTimer is started");
    }

    final void stopCheckDanmakuTimer() {
        if (danmakuCheckTask != null) {
            danmakuCheckTask.cancel();
            danmakuCheckTask = null;
        }

        if (danmakuCheckTimer != null) {
            danmakuCheckTimer.cancel();
            danmakuCheckTimer = null;
        }

        Logger.d(LOG_TAG, "mCheckDanmakuStatusTimer is stopped");
    }

    /**
     * Reports -13 for an empty id and -14 when RongIM is not initialised. Otherwise the join runs
     * asynchronously, and JoinChatRoomCallback reports its result.
     */
    final void joinChatRoom(String roomId) {

        if (roomId == null || roomId.isEmpty()) {
            Logger.d(LOG_TAG, "try to join chat room with a null or empty id");
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -13);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
            return;
        }

        Logger.d(LOG_TAG, "try to join chat room:" + roomId);

        if (!RongIMManager.getInstance().isInited()) {
            Logger.i(LOG_TAG, "RongIMClient not inited!");
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -14);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
        } else {
            RongIMManager.getInstance().joinChatRoom(roomId, 1,
                    new JoinChatRoomCallback(this, roomId));
        }
    }

    /**
     * Screen comments are cleared first, even for an empty id. Returns false for an empty id or an
     * uninitialised RongIM, and true once the asynchronous quit has been requested.
     */
    private boolean quitChatRoom(String roomId) {

        Logger.d(LOG_TAG, "try to quit chat room:" + roomId);
        clearDanmakuOnScreen();

        if (roomId == null || roomId.isEmpty()) {
            Logger.d(LOG_TAG, "try to quit chat room with a null or empty id");
            return false;
        }

        if (!RongIMManager.getInstance().isInited()) {
            Logger.i(LOG_TAG, "RongIMClient not inited!");
            return false;
        }

        RongIMManager.getInstance().quitChatRoom(roomId, new QuitChatRoomCallback(this, roomId));
        return true;
    }

    public static String getMobileDeviceId() {
        if (mFloatingService == null) {
            return "";
        }

        return mFloatingService.mobileDeviceId;
    }

    public static int getEventId() {
        if (mFloatingService == null) {
            return -1;
        }

        return mFloatingService.eventId;
    }

    /**
     * Rebuilds the full push tag set: the event tag while an event is watched, the chat room tag,
     * and each ordered event tag except the one for the current event. eventId 7, eventPushTag e7,
     * room r1 and eventTags {7:o7, 9:o9} give {e7, chat_watching_TV_r1, o9}.
     */
    private void updateChatTags() {
        HashSet<String> tags = new HashSet<String>();
        if (eventId != -1 && (eventPushTag != null && !eventPushTag.isEmpty())) {
            tags.add(eventPushTag);
        }

        if (chatRoomTag != null && !chatRoomTag.isEmpty()) {
            tags.add(chatRoomTag);
        }

        Set<Integer> keys = eventTags.keySet();
        for (int key : keys) {
            if (key == eventId) {
                continue;
            }
            tags.add(eventTags.get(key));
        }

        JPushTagManager.setTags(tags);
    }

    /**
     * Leaves the current event and room. It clears the ids and the room tag, refreshes the push
     * tags, persists the empty room id and returns quitChatRoom's result.
     */
    private boolean leaveEvent() {
        eventId = -1;
        String oldRoomId = chatRoomId;
        chatRoomId = "";
        boolean ret = quitChatRoom(oldRoomId);
        chatRoomTag = "";

        updateChatTags();
        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putString("chatRoomId", chatRoomId);
        editor.commit();

        return ret;
    }

    public static boolean exitChatRoom() {

        if (mFloatingService == null) {
            return false;
        }

        return mFloatingService.leaveEvent();
    }

    /**
     * Without an initialised client, it posts code 17, calls MFStarterService.tryDownloadSystemKey
     * and reports -10. Otherwise it connects only when the current process name equals the package
     * name.
     */
    private void connectRongIfNeeded() {

        if (!RongIMManager.getInstance().isInited()) {
            Logger.i(LOG_TAG, "RongIMClient not inited!");
            mHandler.sendEmptyMessage(17);
            MFStarterService.tryDownloadSystemKey();
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -10);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
            return;
        }

        // only connect from the main process
        if (getApplicationInfo().packageName.equals(
                MfLinkUtils.getCurrentProcessName(getApplicationContext()))) {
            connectRongIm();
        }
    }

    /**
     * Marks a connect as requested, then connects with the token the manager holds;
     * RongLoginCallback receives the outcome.
     */
    private void connectRongIm() {
        Logger.i(LOG_TAG, "do connect RongIM");
        rongConnectRequested = true;
        RongIMManager.getInstance().connect(RongIMManager.getInstance().getToken(),
                new RongLoginCallback(this));

    }

    /**
     * Sends a heartbeat text message with the extra {"type":"heartbeat"} into the owner's current
     * room, and skips an empty room. owner must be set before the task is scheduled, because run
     * reads it directly.
     */
    class HeartbeatTask extends TimerTask {

        FloatingService owner;

        @Override
        public void run() {

            if (owner.chatRoomId.isEmpty()) {
                return;
            }

            TextMessage heartBeat = TextMessage.obtain("heartbeat");
            heartBeat.setExtra("{\"type\":\"heartbeat\"}");
            RongIMClient.getInstance().sendMessage(
                    Conversation.ConversationType.CHATROOM,
                    owner.chatRoomId, heartBeat, null, null,
                    new HeartbeatSendCallback(this), null);
        }
    }

    public static boolean isServiceRunning() {
        return mFloatingService != null;
    }

    /**
     * Snapshot of the current display state for callers. Text scale and transparency come from
     * preferences and default to 1.0, and chatRoomId is empty without an instance.
     */
    public static JSONObject getStatusJson() {
        JSONObject res = new JSONObject();

        try {
            res.put("enabledanmaku", !MFStarterService.danmakuDisabled);
            res.put("showdanmaku", isDanmakuShown());
            res.put("showmagic", isMagicShown());
            res.put("danmakusizescale", getTextSizeScale());
            res.put("danmakutransparency", getTransparency());
            res.put("channelId", MFStarterService.chatRoomId);
            res.put("chatRoomId", FloatingService.getChatRoomId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Reflects only the user and SDK flags; the per-instance server status is not part of it.
     */
    public static boolean isDanmakuShown() {
        return danmakuStatusFromUser == 1 && danmakuStatusFromSdk == 1;
    }

    public static boolean isMagicShown() {
        return showMagicEmoji && magicStatusFromSdk == 1;
    }

    /**
     * Reads the persisted value rather than the field, so it answers 1.0 until a scale has been
     * set.
     */
    public static float getTextSizeScale() {
        if(mFloatingService != null) {
            SharedPreferences preferences = mFloatingService.getSharedPreferences(DANMAKU_INFO, Context.MODE_PRIVATE);
            return preferences.getFloat("danmakuTextSizeScale", 1.0f);
        } else {
            return 1.0f;
        }
    }

    public static float getTransparency() {
        if(mFloatingService != null) {
            SharedPreferences preferences = mFloatingService.getSharedPreferences(DANMAKU_INFO, Context.MODE_PRIVATE);
            return preferences.getFloat("danmakuTransparency", 1.0f);
        } else {
            return 1.0f;
        }
    }

    public static boolean isStartedByInterface() {
        if (mFloatingService == null) {
            return false;
        }

        return mFloatingService.startedByInterface;
    }

    public static boolean onBlockUsers(JSONArray userIds, String mode, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onBlockUsers failed! FloatingService not started");
            return false;
        }

        if (shouldIgnoreUser(sender, functionName)) { return false; }

        return mFloatingService.updateBlockedUsers(userIds, mode);
    }

    /**
     * Handles the modes block, unblock and update. An unknown mode changes nothing, but the
     * current set is still persisted. Returns true when a list was applied.
     */
    @SuppressLint("NewApi")
    private boolean updateBlockedUsers(JSONArray blockedUsers, String mode) {
        boolean modified = false;

        if ("block".equals(mode)) {
            modified = applyBlockedList(blockedUsers, true);
        } else if ("unblock".equals(mode)) {
            modified = applyBlockedList(blockedUsers, false);
        } else if ("update".equals(mode)) {
            modified = replaceBlockedList(blockedUsers);
        }

        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putStringSet("blockedUsers", blockedUserIds);
        editor.commit();

        return modified;
    }

    /**
     * Reads every entry as a string, skipping unreadable ones, and adds or removes them as a set,
     * so duplicates are harmless: blocked {a} with block [b, a] gives {a, b}. A null or empty
     * array returns false and changes nothing.
     */
    private boolean applyBlockedList(JSONArray blockedUsers, boolean block) {

        boolean hasBlockedUser = false;
        if (blockedUsers != null && blockedUsers.length() > 0) {

            HashSet<String> modifiedUserIds = new HashSet<String>();
            for (int count = 0; count < blockedUsers.length(); count++) {
                try {
                    String id = blockedUsers.getString(count);
                    modifiedUserIds.add(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (block) {
                blockedUserIds.addAll(modifiedUserIds);
            } else {
                blockedUserIds.removeAll(modifiedUserIds);
            }

            hasBlockedUser = true;
        }

        return hasBlockedUser;
    }

    /**
     * Replaces the whole set. An empty array clears it and still returns true, while null leaves
     * it alone and returns false.
     */
    private boolean replaceBlockedList(JSONArray blockedUsers) {

        boolean hasBlockedUser = false;
        if (blockedUsers != null) {
            blockedUserIds.clear();
            for (int count = 0; count < blockedUsers.length(); count++) {
                try {
                    String id = blockedUsers.getString(count);
                    blockedUserIds.add(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            hasBlockedUser = true;
        }

        return hasBlockedUser;
    }

    public static void onOrderEventTag(JSONArray eventTags, String mode, String sender,
            String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onOrderEventTag failed! FloatingService not started");
            return;
        }

        if (shouldIgnoreUser(sender, functionName)) { return; }

        mFloatingService.updateOrderEvents(eventTags, mode);
    }

    /**
     * After the add, remove or update step, every ordered event is persisted as tag:id, the form
     * that restoreState splits on the colon.
     */
    @SuppressLint("NewApi")
    private void updateOrderEvents(JSONArray eventList, String mode) {

        // update the order list, then save it locally
        if ("add".equals(mode)) {
            addOrderEvents(eventList);
        } else if ("remove".equals(mode)) {
            removeOrderEvents(eventList);
        } else if ("update".equals(mode)) {
            replaceOrderEvents(eventList);
        }

        HashSet<String> tags = new HashSet<String>();
        Set<Integer> keys = eventTags.keySet();
        for (int key : keys) {
            tags.add(eventTags.get(key) + ":" + key);
        }

        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.putStringSet("orderEventTag", tags);
        editor.commit();
    }

    /**
     * Entries without an eventId, or with an empty pushTag, are skipped, and a repeated eventId
     * overwrites the earlier tag. Push tags are refreshed afterwards.
     */
    private void addOrderEvents(JSONArray eventList) {

        if (eventList == null || eventList.length() <= 0) {
            return;
        }

        for (int i = 0; i < eventList.length(); i++) {
            JSONObject object = eventList.optJSONObject(i);
            if (object == null) {
                continue;
            }

            int orderEventId = object.optInt("eventId", -1);
            String pushTag = object.optString("pushTag");
            if (orderEventId == -1 || pushTag == null || pushTag.isEmpty()) {
                continue;
            }

            eventTags.put(orderEventId, pushTag);
        }

        updateChatTags();
    }

    /**
     * Only eventId is read from each entry, and ids not in the map are ignored.
     */
    private void removeOrderEvents(JSONArray eventList) {

        if (eventList == null || eventList.length() <= 0) {
            return;
        }

        for (int i = 0; i < eventList.length(); i++) {
            JSONObject object = eventList.optJSONObject(i);
            if (object == null) {
                continue;
            }

            int orderEventId = object.optInt("eventId", -1);
            if (eventTags.containsKey(orderEventId)) {
                eventTags.remove(orderEventId);
            }
        }

        updateChatTags();
    }

    /**
     * A null list keeps the map. Any other list, even an empty one, clears the map before the
     * valid entries are added.
     */
    private void replaceOrderEvents(JSONArray eventList) {

        if (eventList == null) {
            return;
        }

        eventTags.clear();
        for (int i = 0; i < eventList.length(); i++) {
            JSONObject object = eventList.optJSONObject(i);
            if (object == null) {
                continue;
            }

            int orderEventId = object.optInt("eventId", -1);
            String pushTag = object.optString("pushTag");
            if (orderEventId == -1 || pushTag == null || pushTag.isEmpty()) {
                continue;
            }

            eventTags.put(orderEventId, pushTag);
        }

        updateChatTags();
    }

    public static boolean onSetDanmakuTransparency(float transparency, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onSetDanmakuTransparency failed! FloatingService not started");
            return false;
        }

        if (shouldIgnoreUser(sender, functionName)) { return false; }
        return mFloatingService.setTransparency(transparency);
    }

    /**
     * Clamps to the range 0 to 1: -0.5 becomes 0 and 1.3 becomes 1, so a broadcast without the
     * extra (-1) sets 0. The value is applied and persisted only once the context exists; before
     * that the method returns false.
     */
    private boolean setTransparency(float transparency) {
        // keep the transparency between 0 and 1
        if (transparency < 0) {
            transparency = 0.0f;
        }
        if (transparency > 1) {
            transparency = 1.0f;
        }

        if (danmakuContext != null) {
            danmakuContext.setDanmakuTransparency(transparency);
            danmakuTransparency = transparency;
            SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
            editor.putFloat("danmakuTransparency", transparency);
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean onSetTextSizeScale(float scale, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onSetDanmakuTextSizeScale failed! FloatingService not started");
            return false;
        }

        if (shouldIgnoreUser(sender, functionName)) { return false; }

        return mFloatingService.setTextSizeScale(scale);
    }

    /**
     * Floors at 0.1 and multiplies by the base text scale of 1.7 from initDanmaku, so 1.2 gives
     * 2.04. The raw scale is kept for buildMagicText and persisted. Returns false while the
     * context is null.
     */
    private boolean setTextSizeScale(float scale) {
        if (scale < 0.1f) {
            scale = 0.1f;
        }

        if (danmakuContext != null) {
            danmakuContext.setScaleTextSize(1.7f * scale);
            danmakuTextSizeScale = scale;
            SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
            editor.putFloat("danmakuTextSizeScale", scale);
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean onSetDanmakuMaxLines(int maxLines, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onSetDanmakuMaxmumLines failed! FloatingService not started");
            return false;
        }

        if (shouldIgnoreUser(sender, functionName)) { return false; }

        return mFloatingService.setMaxLines(maxLines);
    }

    /**
     * Zero or less removes the limit, and a positive count limits scrolling (type 1) comments to
     * that many lines. The value is persisted under danmakuMaxmumLines, which restoreState reads
     * back.
     */
    private boolean setMaxLines(int maxLines) {

        if (danmakuContext != null) {

            if (maxLines <= 0) {
                danmakuContext.setMaximumLines(null);
            } else {
                HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
                maxLinesPair.put(1, maxLines); // 滚动弹幕最大显示maxLines行
                danmakuContext.setMaximumLines(maxLinesPair); // 设置最大显示行数
            }

            SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
            editor.putInt("danmakuMaxmumLines", maxLines);
            editor.commit();
            return true;
        }

        return false;
    }

    /**
     * Works without an instance because the display type is static.
     */
    public static boolean onSetDisplayType(int type, String sender, String functionName) {
        if (shouldIgnoreUser(sender, functionName)) { return false; }
        Logger.d(LOG_TAG, "onSetDanmakuDisplayType, type:" + type);
        FloatingService.danmakuDisplayType = type;
        return true;
    }

    public static boolean onSetDanmakuTextColor(String color, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onSetDanmakuTextColor failed! FloatingService not started");
            return false;
        }

        if (shouldIgnoreUser(sender, functionName)) { return false; }

        mFloatingService.setDanmakuTextColor(color);
        return true;
    }

    /**
     * parseColor returns TRANSPARENT for unknown names, so those fall back to white.
     */
    private void setDanmakuTextColor(String color) {
        int intColor = parseColor(color);
        danmakuTextColor = (intColor == Color.TRANSPARENT) ? Color.WHITE : intColor;
    }

    public static void onShowMagicCmd(boolean show, String sender, String functionName) {
        if (shouldIgnoreUser(sender, functionName)) { return; }
        setMagicVisibleByUser(show);
    }

    public static void setMagicVisibleByUser(boolean show) {
        showMagicEmoji = show;
        Logger.d(LOG_TAG, "onShowMagicCmd, set mShowMagicEmoji:" + showMagicEmoji);

        applyMagicVisibility(show, true);
    }

    /**
     * Showing is applied only when both the SDK magic flag and showMagicEmoji allow it; hiding is
     * always applied. Without an instance, the wish goes to pendingShowMagic. withSubscribe also
     * calls MFStarterService.subscribeAll.
     */
    public static void applyMagicVisibility(boolean show, boolean withSubscribe) {
        Logger.d(LOG_TAG, "setShowMagic, set mShowMagicEmojiSDK:" + magicStatusFromSdk);
        Logger.d(LOG_TAG, "setShowMagic, set mShowMagicEmoji:" + showMagicEmoji);
        if (mFloatingService != null) {
            if (show) {
                if (magicStatusFromSdk == 1 && showMagicEmoji) {
                    mFloatingService.setMagicEmojiShown(show);
                }
            } else {
                mFloatingService.setMagicEmojiShown(show);
            }
        } else {
            FloatingService.pendingShowMagic = show;
        }

        if (withSubscribe) {
            MFStarterService.subscribeAll();
        }
    }

    public static void setDanmakuVisibleByUser(boolean show) {
        if (!show) {
            danmakuStatusFromUser = 0;
        } else {
            danmakuStatusFromUser = 1;
        }
        Logger.d(LOG_TAG, "onShowDanmakuCmd, set mDanmakuStatusFromUser:" + danmakuStatusFromUser);
        applyDanmakuVisibility(show, true);
    }

    /**
     * Hiding always goes through, while showing needs the server, user and SDK flags all at 1.
     * Without an instance, the wish is kept in pendingShowDanmaku. withSubscribe triggers
     * MFStarterService.subscribeAll.
     */
    private static void applyDanmakuVisibility(boolean show, boolean withSubscribe) {
        Logger.d(LOG_TAG, "setShowDanmaku, 111 :" + show);
        Logger.d(LOG_TAG, "setShowDanmaku, 111 :" + danmakuStatusFromUser);
        Logger.d(LOG_TAG, "setShowDanmaku, 111 :" + danmakuStatusFromSdk);
        if (mFloatingService != null) {
            if (!show) {
                mFloatingService.hideDanmaku();
            } else {
                // danmaku status from server 1, user 1, sdk 1, show danmaku
                if (mFloatingService.danmakuStatusFromServer == 1 && danmakuStatusFromUser == 1
                        && danmakuStatusFromSdk == 1) {
                    mFloatingService.showDanmaku();
                }
            }
        } else {
            FloatingService.pendingShowDanmaku = show;
        }

        if (withSubscribe) {
            MFStarterService.subscribeAll();
        }
    }

    /**
     * Posts code 4 with the emoji id in arg1 and the magic type in arg2.
     */
    private void sendMagicMessage(int bindId, int type) {

        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = bindId;
        msg.arg2 = type;

        mHandler.sendMessage(msg);
    }

    public static void onChangeUser(String token, String userId, String mobileDeviceId,
            String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onChangeUser failed! FloatingService not started");
            return;
        }

        if (shouldIgnoreUser(sender, functionName)) { return; }

        mFloatingService.changeUser(token, userId, mobileDeviceId);
    }

    public static void onSetInteractState(JSONObject mInteractInfo, String sender, String functionName) {
        if (mFloatingService == null) {
            Logger.d(LOG_TAG, "onSetInteractState failed! FloatingService not started");
            return;
        }

        if (shouldIgnoreUser(sender, functionName)) { return; }

        Logger.d(LOG_TAG, "onSetInteractState, handle interact message from sender");
        mFloatingService.handleInteraction(mInteractInfo);
    }

    public void onUserDisconnected() {
        startUserDisconnectedTimer();
    }

    public void onUserConnected() {
        stopUserDisconnectedTimer();
    }

    /**
     * Switches rooms only when the id differs. The new id is set first, the old room is quit and
     * the new one joined, then the room tag is refreshed and the id persisted for recovery.
     */
    private void changeChatRoomId(String newFullChatId) {

        if (!chatRoomId.equals(newFullChatId)) {
            Logger.d(LOG_TAG,
                    "try to quit oldRoom : " + chatRoomId + ", and join the newRoom :"
                            + newFullChatId);

            String oldRoomId = chatRoomId;
            chatRoomId = newFullChatId;

            quitChatRoom(oldRoomId);
            if (!chatRoomId.isEmpty()) {
                joinChatRoom(chatRoomId);
            }

            chatRoomTag = "chat_watching_TV_" + newFullChatId;
            updateChatTags();

            SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
            editor.putString("chatRoomId", chatRoomId);
            editor.commit();
        }
    }

    final void stopHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        Logger.d(LOG_TAG, "mRongIMHeartbeatTimer is stopped");
    }

    /**
     * Parses [:magic:N], with surrounding spaces trimmed. Null or blank gives -1, a missing prefix
     * gives -2, and a missing closing bracket or a non-integer body gives -3. " [:magic:12] "
     * gives 12, and "[:magic:x]" gives -3.
     */
    final int parseMagicId(String message) {
        int result = -1;

        if (message != null) {
            String tempMessage = message;
            tempMessage = tempMessage.trim();
            if (!tempMessage.equals("")) {
                String startStr = "[:magic:";
                if (!tempMessage.startsWith(startStr)) {
                    return -2;
                }

                String endStr = "]";
                if (!tempMessage.endsWith(endStr)) {
                    return -3;
                }

                String subString = tempMessage.substring(startStr.length(),
                        tempMessage.length() - endStr.length());
                try {
                    result = Integer.parseInt(subString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = -3;
                }
            }
        }

        return result;
    }

    /**
     * Switches rooms only when eventId parses as an integer equal to the watched event. An empty
     * newRongChatId or a non-numeric eventId is ignored.
     */
    public void handleChatRoomChange(JSONObject body) {
        if (body == null) {
            Logger.i(LOG_TAG, "handle chat room change message with null");
            return;
        }

        String eventIdString = body.optString("eventId", "");
        String newChatRoomId = body.optString("newRongChatId", "");
        if(newChatRoomId.isEmpty()) {
            Logger.i(LOG_TAG, "new chat room id is empty");
            return;
        }

        try {
            int notifiedEventId = Integer.parseInt(eventIdString);
            if (notifiedEventId == eventId) {
                changeChatRoomId(newChatRoomId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    // shift out from a voice channel, so force him leave the voice channel
    public void handleShiftOutVoice(JSONObject body) {

        // delUids is split on commas, and each part is compared exactly with userId, without
        // trimming. A match leaves the voice channel.
        if(body == null) {
            Logger.i(LOG_TAG, "handleShiftOutVoiceMessage with null");
            return;
        }

        String delUidsString = body.optString("delUids", "");
        Logger.d(LOG_TAG, "delUids:" + delUidsString);
        Logger.d(LOG_TAG, "mRongIMUserId:" + userId);

        if (delUidsString.isEmpty()) {
            Logger.d(LOG_TAG, "handleShiftOutVoiceMessage failed! delUids is empty");
            return;
        }

        String[] delUidArray = delUidsString.split(",");
        Logger.d(LOG_TAG, "delUidArray length:" + delUidArray.length);

        for (int i = 0; i < delUidArray.length; i++) {
            String delUid = delUidArray[i];
            Logger.d(LOG_TAG, "delUid:" + delUid);
            if (delUid.equals(userId)) {
                MFStarterService.leaveVoiceChannel("", "");
            }
        }
    }

    // user exit voice channel, so force him leave the voice channel
    public void handleExitVoice(JSONObject body) {

        // Leaves the voice channel only when friendId equals the current userId.
        if(body == null) {
            Logger.i(LOG_TAG, "handleExitVoiceMessage with null");
            return;
        }

        String friendId = body.optString("friendId", "");
        Logger.d(LOG_TAG, "friendId:" + friendId);
        Logger.d(LOG_TAG, "mRongIMUserId:" + userId);

        if (friendId.equals(userId)) {
            MFStarterService.leaveVoiceChannel("", "");
        }
    }

    /**
     * Code 10 carries arg1 0 for show and 1 for hide, and code 13 asks for removal; each message
     * carries the drawable in obj.
     */
    public void sendGifShow(GifDrawable gifDrawable) {
        Message msg = new Message();
        msg.what = 10;
        msg.arg1 = 0;
        msg.obj = gifDrawable;
        mHandler.sendMessage(msg);
    }

    public void sendGifHide(GifDrawable gifDrawable) {
        Message msg = new Message();
        msg.what = 10;
        msg.arg1 = 1;
        msg.obj = gifDrawable;
        mHandler.sendMessage(msg);
    }

    public void sendGifRemove(GifDrawable gifDrawable) {
        Message msg = new Message();
        msg.what = 13;
        msg.obj = gifDrawable;
        mHandler.sendMessage(msg);
    }

    /**
     * Posts the note JSON with code 7; a null note is dropped here.
     */
    public void showNotification(JSONObject noteData) {

        if (noteData == null) {
            Logger.i(LOG_TAG, "show notification with null");
            return;
        }

        Message msg = new Message();
        msg.what = 7;
        msg.obj = noteData;
        mHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets every per-instance field to its idle value before anything can use it. Pending lists
     * are applied after their collections exist. mFloatingService is set only near the end, so
     * static entry points never reach a half-initialised instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(LOG_TAG, "oncreat");

        roomType = 0;
        userId = "";
        chatRoomId = "";
        extraState = 0;
        mobileDeviceId = "";
        eventId = -1;
        eventPushTag = "";
        chatRoomTag = "";
        eventTags = new HashMap<Integer, String>();
        blockedUserIds = new HashSet<String>();
        magicCounter = new PendingMagicCounter();
        pendingMagicQueue = new ArrayList<HashMap<String, Integer>>();
        noteImageCachePath = getCacheDir() + "/note_image_cache";
        floatViewCreated = false;
        rongConnectRequested = true;
        connectionStatus = RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        roomJoined = false;

        // Memory figures in KB, used only for logging. cacheSize is an eighth of the maximum heap,
        // so 262144 KB gives 32768.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        int totalMemory = (int) (Runtime.getRuntime().totalMemory() / 1024L);
        int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024L);
        int cacheSize = maxMemory / 8;
        Logger.i(LOG_TAG, "maxMemory:" + maxMemory);
        Logger.i(LOG_TAG, "totalMemory:" + totalMemory);
        Logger.i(LOG_TAG, "freeMemory:" + freeMemory);
        Logger.i(LOG_TAG, "cacheSize:" + cacheSize);

        magicEmojiManager = MagicEmojiManager.getInstance(this);

        if (pendingBlockedUsers != null) {
            replaceBlockedList(pendingBlockedUsers);
            pendingBlockedUsers = null;
        }

        if (pendingOrderEvents != null) {
            replaceOrderEvents(pendingOrderEvents);
            pendingOrderEvents = null;
        }

        mFloatingService = this;

        if (Globals.getContext() == null) {
            Context applicationContext = getApplicationContext();
            if (applicationContext != null) {
                Globals.setContext(applicationContext);
            }
        }
    }

    /**
     * First clears mFloatingService, so static entry points stop reaching this instance. It wipes
     * the preferences with needRecover false, so a later recovery start stops itself, resets the
     * static state and detaches the push handlers. Then it tears down the listeners, room,
     * heartbeat, danmaku view, overlay, timers, interaction worker and receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(LOG_TAG, "onDestroy");

        mFloatingService = null;

        SharedPreferences.Editor editor = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE).edit();
        editor.clear();
        editor.putBoolean("needRecover", false);
        editor.commit();

        resetStaticState();
        resetDanmakuState();

        CustomPushMessageHandler.getInstance().setFloatingService(null);
        InterfaceUtils.setFloatingService(null);
        MFJPushReceiver.setFloatingService(null);
        JPushTagManager.clearTagsAndAlias();

        unregisterRongListeners();

        if (chatRoomId != null) {
            quitChatRoom(chatRoomId);
        }

        stopHeartbeat();

        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
            // The duration is reported only when the danmaku view existed.
            long duration = System.currentTimeMillis() - floatViewStartTime;
            LaunchStatsReporter.getInstance(getApplicationContext()).reportFloatingDuration(duration);
            FeedbackReporter.getInstance().reportFloatingDuration(duration);
        }

        if (floatLayout != null) {
            windowManager.removeView(floatLayout);
            floatLayout = null;
            floatViewCreated = false;
        }

        stopUserDisconnectedTimer();
        stopUpdateTimeTimer();
        stopCheckDanmakuTimer();

        if (interactionTask != null) {
            interactionTask.requestStop();
            interactionTask = null;
        }

        if (floatReceiver != null) {
            unregisterReceiver(floatReceiver);
            floatReceiver = null;
        }
    }

    /**
     * Handles both normal starts, whose intent lacks a recover extra, and recovery starts, which
     * have a null intent or the recover extra. Both paths fill the same locals; then common checks
     * run and applyWatchingInfo applies the values.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Logger.i(LOG_TAG, "onStart");

        SharedPreferences preferences = getSharedPreferences(DANMAKU_INFO, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int mode;
        String newUserId;
        String newChatRoomId;
        String newMobileDeviceId;
        int newEventId;
        String pushTag;
        boolean isInterface;
        String startMode;

        if (intent != null && !intent.hasExtra("recover")) {
            Logger.d(LOG_TAG, "start FloatingService with not null intent");
            mode = intent.getIntExtra("mode", 0);
            newUserId = intent.getStringExtra("userId");
            newChatRoomId = intent.getStringExtra("chatRoomId");
            if (newChatRoomId == null) {
                newChatRoomId = "";
            }
            newMobileDeviceId = intent.getStringExtra("mobileDeviceId");
            newEventId = intent.getIntExtra("eventId", -1);
            pushTag = intent.getStringExtra("pushTag");
            isInterface = intent.getBooleanExtra("isInterface", false);

            // On bar devices the sender is always marked connected, but only the first user drives
            // the room. A different user gets -7 and nothing else changes.
            if (MfLinkUtils.isBarDevice()) {
                if (newUserId != null && !newUserId.isEmpty()) {
                    ConnectedUsersManager.getInstance(this).markUserConnected(newUserId);
                }

                if (!userId.isEmpty() && !userId.equals(newUserId)) {
                    Logger.d(LOG_TAG, "not first connected user, just save userId");
                    MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -7);
                    JoinChannelMessageHandler.sendJoinChannelResult(false);
                    return;
                }
            }

            // The recovery snapshot is written unless an interface-started session is running and
            // this start is not from the interface, so a mobile start cannot replace it.
            if (isInterface || !startedByInterface) {
                editor.putBoolean("needRecover", true);
                editor.putInt("danmakuMode", mode);
                editor.putString("userId", newUserId);
                editor.putString("chatRoomId", newChatRoomId);
                editor.putString("mobileDeviceId", newMobileDeviceId);
                editor.putInt("eventId", newEventId);
                editor.putString("eventPushTag", pushTag);
                editor.putBoolean("isInterface", isInterface);
                editor.commit();
            }

            startMode = "normal";
        } else {
            // isDomyDevice() never recovers: the service stops and reports -6.
            if (MfLinkUtils.isDomyDevice()) {
                if (intent == null) {
                    Log.d(LOG_TAG, "start FloatingService with null intent, stop and return for domy");
                } else {
                    Log.d(LOG_TAG, "start FloatingService with recover intent, stop and return for domy");
                }
                stopSelf();
                MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -6);
                return;
            }

            // The service is left running and MFStarterService.pendingRecover is set, so recovery
            // can be tried once RongIM is ready.
            if (!RongIMManager.getInstance().isInited()) {
                Logger.i(LOG_TAG, "RongIMClient not inited! try recover FloatingService later");
                MFStarterService.pendingRecover = true;
                return;
            }

            boolean needRecover = preferences.getBoolean("needRecover", false);
            Logger.d(LOG_TAG, "start FloatingService with recover intent, need recover:" + needRecover);
            long lastRunning = preferences.getLong("timeRunning", 0L);
            Logger.d(LOG_TAG, "start FloatingService with recover intent, lastRunning:" + lastRunning);
            long currentTime = System.currentTimeMillis();
            Logger.d(LOG_TAG, "start FloatingService with recover intent, cur:" + currentTime);

            // only recover when the service was running within the last minute
            if (!needRecover || currentTime <= lastRunning || currentTime - lastRunning >= 60000L) {
                stopSelf();
                MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -6);
                return;
            }

            mode = preferences.getInt("danmakuMode", 0);
            newUserId = preferences.getString("userId", "");
            newChatRoomId = preferences.getString("chatRoomId", "");
            newMobileDeviceId = preferences.getString("mobileDeviceId", "");
            newEventId = preferences.getInt("eventId", -1);
            pushTag = preferences.getString("eventPushTag", "");
            isInterface = preferences.getBoolean("isInterface", false);
            restoreState(preferences);
            startMode = "recover";
        }

        // On isDomyDevice() only interface starts are accepted; others report -8.
        if (!isInterface && MfLinkUtils.isDomyDevice()) {
            Logger.i(LOG_TAG, "FloatingService is started by interface, ignore request from mobile");
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -8);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
            return;
        }

        // The emoji list and danmaku images are prefetched only when a room is given, and never on
        // isDomyDevice().
        if (newChatRoomId != null && !newChatRoomId.isEmpty()) {
            if (!MfLinkUtils.isDomyDevice()) {
                MagicEmojiManager.getInstance(this).fetchRemoteEmojiList();
            }

            if (!MfLinkUtils.isDomyDevice()) {
                DanmakuImageManager.getInstance(this).preload();
            }
        }

        // From here on this start's flag is the one that the next start's snapshot guard and
        // onHideDanmakuCmd read.
        startedByInterface = isInterface;
        applyWatchingInfo(mode, newUserId, newMobileDeviceId, newEventId, newChatRoomId, pushTag, startMode);
        CustomPushMessageHandler.getInstance().setFloatingService(this);
        InterfaceUtils.setFloatingService(this);
        MFJPushReceiver.setFloatingService(this);
        startUpdateTimeTimer();
    }

    /**
     * Posts code 12 with the rate in a Bundle under homeSupportRate.
     */
    public void sendHomeSupportRate(float homeSupportRate) {
        Message msg = new Message();
        msg.what = 12;
        Bundle data = new Bundle();
        data.putFloat("homeSupportRate", homeSupportRate);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts eventId 0 as matching any event, and a missing danmakuStatus counts as 1 (shown).
     * The status poller is stopped, then restarted only when the new status has a pending
     * boundary: a hide start while shown, or a hide end while hidden.
     */
    public void handleDanmakuStatusChange(JSONObject body) {
        if (body == null) {
            Logger.i(LOG_TAG, "handleDanmakuStatusChangeMessage with null");
            return;
        }

        int notifyEventId = body.optInt("eventId", -1);
        if (notifyEventId != eventId && notifyEventId != 0) {
            Log.d(LOG_TAG, "get event info from server failed, not same event");
            return;
        }

        danmakuStatusFromServer = body.optInt("danmakuStatus", 1);
        hideDanmakuStartTime = body.optLong("hideDanmakuStartTime", 0L);
        hideDanmakuEndTime = body.optLong("hideDanmakuEndTime", 0L);
        if (danmakuStatusFromServer == 0) {
            hideDanmaku();
        } else {
            showDanmaku();
        }

        stopCheckDanmakuTimer();
        if ((danmakuStatusFromServer == 1 && hideDanmakuStartTime > 0L)
                || (danmakuStatusFromServer == 0 && hideDanmakuEndTime > 0L)) {
            startCheckDanmakuTimer();
        }
    }

    /**
     * Accepts Interact, interactResult and InteractEnd for the watched event, with a valid
     * interactId and eventInteractId. Support counts below zero count as 0, and two zeros become
     * 1:1. The home rate is home / (home + away), so 30 and 10 give 0.75. Only Interact creates a
     * worker; later messages update it only when the event, interaction and slot all match.
     */
    public void handleInteraction(JSONObject body) {

        if (body == null) {
            Logger.i(LOG_TAG, "handle interaction message with null");
            return;
        }

        Logger.i(LOG_TAG, "handle interaction message:" + body.toString());

        String type = body.optString("type", "");
        long endTime = body.optLong("endTime", 0L);
        boolean end = false;
        if (type.equals("InteractEnd")) {
            end = true;
        } else if (!type.equals("Interact") && !type.equals("interactResult")) {
            Logger.i(LOG_TAG, "handle interaction message with wrong type");
            return;
        }

        // This local eventId shadows the field, which this.eventId reads below.
        int eventId = body.optInt("eventId", -1);
        if (eventId == -1) {
            Logger.i(LOG_TAG, "handle interaction message with a wrong eventId");
            return;
        }

        if (eventId != this.eventId) {
            Logger.i(LOG_TAG, "handle interaction message, not watching event, ignore it");
            return;
        }

        int interactionId = body.optInt("interactId", -1);
        if (interactionId == -1) {
            Logger.i(LOG_TAG, "handle interaction message with a wrong interactionId");
            return;
        }

        int slot = body.optInt("eventInteractId", -1);
        if (slot == -1) {
            Logger.i(LOG_TAG, "handle interaction message with a wrong eventInteractionId");
            return;
        }

        int homeSupportNum = body.optInt("homeSupportNum", -1);
        int awaySupportNum = body.optInt("awaySupportNum", -1);
        Logger.i(LOG_TAG, "handle interaction message, homeSupportNum:" + homeSupportNum);
        Logger.i(LOG_TAG, "handle interaction message, awaySupportNum:" + awaySupportNum);
        if (homeSupportNum < 0) {
            homeSupportNum = 0;
        }
        if (awaySupportNum < 0) {
            awaySupportNum = 0;
        }
        // no support yet, show both sides equally
        if (homeSupportNum == 0 && awaySupportNum == 0) {
            homeSupportNum = 1;
            awaySupportNum = 1;
        }
        float homeSupportRate = (float) homeSupportNum / (awaySupportNum + homeSupportNum);
        Logger.i(LOG_TAG, "handle interaction message, homeSupportRate:" + homeSupportRate);

        if (interactionTask != null) {

            // Repeats for a finished worker in the same slot are ignored. A stopped worker is
            // discarded, so a new Interact can start another.
            if (slot == interactionTask.getSlot()
                    && interactionTask.isFinished()) {

                Logger.i(LOG_TAG,
                        "handle interaction message, interaction is finished, ignore this message");
                return;
            }

            if (interactionTask.isStopped()) {
                interactionTask = null;
            }
        }

        if (interactionTask == null) {
            if (type.equals("Interact")) {
                interactionTask = new InteractionWorker(this, eventId, interactionId, slot, endTime);
                // The worker runs on its own thread, and updateState hands it the first rate right
                // after the start.
                new Thread(interactionTask).start();
                interactionTask.updateState(end, homeSupportRate);
            }
        } else {
            if (eventId != interactionTask.getLayerId()
                    || interactionId != interactionTask.getInteractionId()
                    || slot != interactionTask.getSlot()) {
                Logger.i(LOG_TAG,
                        "handle interaction message, not current interaction");
            } else {
                interactionTask.updateState(end, homeSupportRate);
            }
        }
    }

    /**
     * Shows the bar and a progress bar with a maximum of 100. The start is reported with
     * interaction id 0 when no worker exists.
     */
    final void startInteraction() {
        Logger.i(LOG_TAG, "start interaction");

        if (interactionLayout != null) {
            interactionLayout.setVisibility(View.VISIBLE);

            supportProgress.setVisibility(View.VISIBLE);
            supportProgress.setMax(100);

        }

        int interactionId = 0;
        if (interactionTask != null) {
            interactionId = interactionTask.getInteractionId();
        }

        LaunchStatsReporter.getInstance(getApplicationContext())
                .reportInteractionStarted(String.valueOf(eventId), String.valueOf(interactionId));
        FeedbackReporter.getInstance().reportInteractionStarted(String.valueOf(eventId), String.valueOf(interactionId));
    }

    /**
     * Shows one pushed note. doInBackground downloads and decodes the optional image.
     * onPostExecute lays out the text and image, slides the note in, and schedules
     * BitmapRefreshTask on TASK_TIMER after the note's duration in seconds.
     */
    class NotificationTask extends AsyncTask<Void, Void, Void> {
        final FloatingService service = FloatingService.this;

        Bitmap bitmap;
        private int posX, posY, width, textHeight, imageHeight, textBgColor, textSize, textColor;
        private String notiText;
        private String notiImageUrl;
        private int duration;

        /**
         * Positions and sizes are scaled by Globals.retryLimit / 1920, with values below 0.1 or
         * within 0.9–1.1 snapped to 1. A value of 1280 gives 0.667, so x 300 becomes 200 and text
         * size 30 becomes 20. Colours, text, URL and duration are kept as given.
         */
        public NotificationTask(int xPostion, int yPostion, int width, int textHeight,
                int imageHeight, int textBgColor, int textSize, int textColor, String notiText,
                String notiImageUrl, int duration) {

            Logger.i(LOG_TAG, "NotificationTask init");
            float scale = Globals.retryLimit / 1920.0f;
            Logger.i(LOG_TAG, "scale:" + scale);
            if (scale < 0.1) {
                scale = 1.0F;
            }
            if (scale >= 0.9 && scale <= 1.1) {
                scale = 1.0F;
            }
            this.posX = (int) (xPostion * scale);
            this.posY = (int) (yPostion * scale);
            this.width = (int) (width * scale);
            this.textHeight = (int) (textHeight * scale);
            this.imageHeight = (int) (imageHeight * scale);
            this.textBgColor = textBgColor;
            this.textSize = (int) (scale * textSize);
            this.textColor = textColor;
            this.notiText = notiText;
            this.notiImageUrl = notiImageUrl;
            this.duration = duration;

            Logger.i(LOG_TAG, "posX:" + this.posX);
            Logger.i(LOG_TAG, "posY:" + this.posY);
            Logger.i(LOG_TAG, "width:" + this.width);
            Logger.i(LOG_TAG, "textHeight:" + this.textHeight);
            Logger.i(LOG_TAG, "imageHeight:" + this.imageHeight);
            Logger.d(LOG_TAG, "textBgColor:" + this.textBgColor);
            Logger.i(LOG_TAG, "textSize:" + this.textSize);
            Logger.d(LOG_TAG, "textColor:" + this.textColor);
            Logger.d(LOG_TAG, "notiText:" + this.notiText);
            Logger.d(LOG_TAG, "notiImageUrl:" + this.notiImageUrl);
            Logger.d(LOG_TAG, "duration:" + this.duration);
        }

        /**
         * With no URL, nothing is downloaded. Otherwise the image goes to the single cache path
         * and is decoded down to width × imageHeight. A failed download leaves bitmap null, and so
         * does an out-of-memory decode.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            if (this.notiImageUrl == null || this.notiImageUrl.equals("")) {
                Logger.d(LOG_TAG, "notification image url is null or empty");
            } else if (noteImageCachePath != null && !noteImageCachePath.equals("")) {
                Logger.d(LOG_TAG, "download notification image");
                if (!HttpRequestTask.downloadFile(this.notiImageUrl, noteImageCachePath)) {
                    Logger.i(LOG_TAG, "download notification image failed");
                } else {
                    File imageFile = new File(noteImageCachePath);
                    if (!imageFile.exists()) {
                        Logger.i(LOG_TAG, "notification image not found");
                        return null;
                    }

                    // read the file to the bitmap
                    Logger.d(LOG_TAG, "decode bitmap from image cache");
                    try {
                        this.bitmap = MfLinkUtils.decodeSampledBitmap(noteImageCachePath, this.width,
                                this.imageHeight);
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                        this.bitmap = null;
                    }
                }
            }

            return null;
        }

        /**
         * Gives up when the views are missing, or when a URL was given but no bitmap came back.
         * The text background must be a GradientDrawable, because it is cast to set the colour.
         */
        @Override
        @SuppressLint({"NewApi"})
        protected void onPostExecute(Void result) {
            Logger.d(LOG_TAG, "show notification start");

            if (notificationLayout == null || notificationText == null
                    || notificationImage == null) {
                Logger.w(LOG_TAG, "notification view is null");
                return;
            }

            if ((this.notiImageUrl != null && !this.notiImageUrl.isEmpty()) && this.bitmap == null) {
                Logger.w(LOG_TAG,
                        "notification image url is not null but bitmap is null");
                return;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) notificationLayout
                    .getLayoutParams();
            params.leftMargin = this.posX;
            params.topMargin = this.posY;
            notificationLayout.setLayoutParams(params);

            notificationText.setText(this.notiText);
            notificationText.setWidth(this.width);
            notificationText.setHeight(this.textHeight);
            notificationText.setTextColor(this.textColor);
            notificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            Drawable textBg = notificationText.getBackground();
            ((GradientDrawable) textBg).setColor(this.textBgColor);

            if (this.bitmap != null) {
                RelativeLayout.LayoutParams imageParams =
                        (RelativeLayout.LayoutParams) notificationImage.getLayoutParams();
                imageParams.width = this.width;
                imageParams.height = this.imageHeight;
                notificationImage.setLayoutParams(imageParams);
                notificationImage.setImageBitmap(this.bitmap);
                notificationImage.setVisibility(View.VISIBLE);
            } else {
                notificationImage.setVisibility(View.INVISIBLE);
            }

            // Slides in from one own width to the left, over 1 s.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F);
            translateAnimation.setDuration(1000L);

            notificationLayout.setVisibility(View.VISIBLE);
            notificationLayout.startAnimation(translateAnimation);

            // duration is in seconds, so 8 schedules the refresh after 8000 ms.
            TASK_TIMER.schedule(new BitmapRefreshTask(this), this.duration * 1000);

            LaunchStatsReporter.getInstance(getApplicationContext()).reportPushNoteReceived();
            FeedbackReporter.getInstance().reportPushNoteReceived();

            Logger.d(LOG_TAG, "show notification end");
        }
    }

    public void onInteractionEnd() {
        mHandler.sendEmptyMessage(11);
    }

    /**
     * Stops and clears both side gifs, hides the progress bar, and posts each old drawable,
     * possibly null, with code 6. With a result gif, that gif plays in the centre and
     * GifRecycleTask is scheduled 10 s later on TASK_TIMER. Without one, the worker reference is
     * dropped at once.
     */
    void clearInteractionViews(GifDrawable newGif) {
        // stop the old gifs
        GifDrawable homeDrawable = (GifDrawable) homeSupportGif.getDrawable();
        if (homeDrawable != null) {
            homeDrawable.stop();
        }

        GifDrawable awayDrawable = (GifDrawable) awaySupportGif.getDrawable();
        if (awayDrawable != null) {
            awayDrawable.stop();
        }

        homeSupportGif.setImageDrawable(null);
        awaySupportGif.setImageDrawable(null);
        supportProgress.setVisibility(View.INVISIBLE);

        Message msg = new Message();
        msg.what = 6;
        msg.obj = homeDrawable;
        mHandler.sendMessage(msg);

        Message awayMsg = new Message();
        awayMsg.what = 6;
        awayMsg.obj = awayDrawable;
        mHandler.sendMessage(awayMsg);

        int interactionId = 0;
        if (interactionTask != null) {
            interactionId = interactionTask.getInteractionId();
        }

        LaunchStatsReporter.getInstance(getApplicationContext())
                .reportInteractionStopped(String.valueOf(eventId),
                        String.valueOf(interactionId));
        FeedbackReporter.getInstance().reportInteractionStopped(String.valueOf(eventId), String.valueOf(interactionId));

        if (newGif != null) {
            interactionGif.setImageDrawable(newGif);
            newGif.start();
            TASK_TIMER.schedule(new GifRecycleTask(this, newGif), 10000L);
        } else {
            interactionTask = null;
        }
    }

    /**
     * Negative ids are ignored. The request carries eventId, a millisecond timestamp and a sign,
     * which is the string from ParamsUtils.buildSignString encrypted with AesCrypto, left empty if
     * encryption throws. The request runs on a new thread, and EventInfoCallback receives the
     * result along with the requested id.
     */
    private void fetchEventInfo(int event) {
        int requestedEventId = event;
        if (requestedEventId < 0) {
            Logger.i(LOG_TAG, "invalid eventId:" + requestedEventId);
            return;
        }

        Logger.d(LOG_TAG, "get event info from server, eventId:" + requestedEventId);
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("eventId", "" + requestedEventId);
        fields.put("timestamp", "" + System.currentTimeMillis());
        String rawString = ParamsUtils.buildSignString(fields);

        String encodedString = "";
        try {
            encodedString = AesCrypto.getInstance().encrypt(rawString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fields.put("sign", encodedString);
        HttpRequestTask httpRequest = new HttpRequestTask(Globals.eventInfoUrl,
                new EventInfoCallback(this, requestedEventId), fields);
        new Thread(httpRequest).start();
    }

    /**
     * Bar devices only. A message starting with maxline= (any case) from one of three fixed sender
     * ids sets the scrolling line limit. "MaxLine=3" calls setMaxLines(3) and returns true, while
     * "maxline=abc" returns false and the text goes on as normal.
     */
    private boolean isSetMaxLinesCmd(String sender, String message) {

        if (!MfLinkUtils.isBarDevice()) {
            Logger.d(LOG_TAG, "isSetMaxmumLines, channel not bar");
            return false;
        }

        if (sender != null && sender.equals("123532") || sender.equals("123536")
                || sender.equals("123542")) {

            String regex = "maxline=";
            if (message.toLowerCase().startsWith(regex)) {
                String maxLineString = message.substring(regex.length());

                try {
                    int maxLines = Integer.parseInt(maxLineString);
                    // set danmakuView max line
                    setMaxLines(maxLines);
                    return true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.d(LOG_TAG, "isSetMaxmumLines, format is wrong");
            }
        } else {
            Logger.d(LOG_TAG, "isSetMaxmumLines, userId not right");
        }

        return false;
    }

    /**
     * TRANSPARENT marks an unknown or empty colour, so it is replaced by danmakuTextColor. A
     * message therefore cannot ask for a transparent comment.
     */
    private int parseColorOrDefault(String color) {
        int parsedColor = parseColor(color);
        return (parsedColor == Color.TRANSPARENT) ? danmakuTextColor : parsedColor;
    }

    /**
     * Only the listed names are understood, ignoring case. Hex strings such as #FF0000, and
     * unknown names, return TRANSPARENT.
     */
    private int parseColor(String color) {
        int res = Color.TRANSPARENT;
        if (color == null || color.trim().isEmpty()) {
            return res;
        }

        if (color.equalsIgnoreCase("white")) {
            res = Color.WHITE;
        } else if (color.equalsIgnoreCase("red")) {
            res = Color.RED;
        } else if (color.equalsIgnoreCase("green")) {
            res = Color.GREEN;
        } else if (color.equalsIgnoreCase("blue")) {
            res = Color.BLUE;
        } else if (color.equalsIgnoreCase("yellow")) {
            res = Color.YELLOW;
        } else if (color.equalsIgnoreCase("black")) {
            res = Color.BLACK;
        } else if (color.equalsIgnoreCase("gray")) {
            res = Color.GRAY;
        } else if (color.equalsIgnoreCase("dkgray")) {
            res = Color.DKGRAY;
        } else if (color.equalsIgnoreCase("LTGRAY")) {
            res = Color.LTGRAY;
        } else if (color.equalsIgnoreCase("CYAN")) {
            res = Color.CYAN;
        } else if (color.equalsIgnoreCase("MAGENTA")) {
            res = Color.MAGENTA;
        }

        return res;
    }

    /**
     * A null stream yields EmptyDanmakuParser. Otherwise the stream is loaded in the Bili format;
     * bad data is logged, and a parser is still built from whatever the loader holds.
     */
    private BaseDanmakuParser createDanmakuParser(InputStream stream) {

        if (stream == null) {
            return new EmptyDanmakuParser(this);
        }

        ILoader loader = DanmakuLoaderFactory.create(
                DanmakuLoaderFactory.TAG_BILI);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            Logger.w(LOG_TAG, "createParser error");
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        parser.load(loader.getDataSource());

        return parser;
    }

    /**
     * Handles the broadcasts registered in createFloatView; they are delivered on the main thread,
     * so the view calls below run there.
     */
    public class FloatingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // add or remove user disconnected timer
            if ("tv.dorvafen.transparent.action.user_disconnected".equals(intent.getAction())) {
                startUserDisconnectedTimer();
            } else {
                stopUserDisconnectedTimer();
            }

            if ("tv.dorvafen.transparent.action.new_danmaku".equals(intent.getAction())) {
                // Defaults when extras are missing: style 1, size 25, white.
                String user = intent.getStringExtra("user");
                String text = intent.getStringExtra("text");
                int style = intent.getIntExtra("style", 1);
                float size = intent.getFloatExtra("fontSize", 25.0F);
                int color = intent.getIntExtra("fontColor", Color.WHITE);
                Logger.i(LOG_TAG, "received new danmaku:" + text);
                addSimpleDanmaku(user, text, style, size, color);
            } else if ("tv.dorvafen.transparent.action.show_danmaku".equals(intent.getAction())) {
                showDanmaku();
            } else if ("tv.dorvafen.transparent.action.hide_danmaku".equals(intent.getAction())) {
                hideDanmaku();
            } else if ("tv.dorvafen.transparent.action.danmaku_transparency".equals(intent.getAction())) {
                float transparency = intent.getFloatExtra("transparency", -1.0F);
                Logger.i(LOG_TAG, "set danmaku transparency:" + transparency);
                setTransparency(transparency);
            } else if ("tv.dorvafen.transparent.action.danmaku_textscale".equals(intent.getAction())) {
                float scale = intent.getFloatExtra("scale", -1.0F);
                Logger.i(LOG_TAG, "set danmaku text size scale:" + scale);
                setTextSizeScale(scale);
            } else if ("tv.dorvafen.transparent.action.new_magic_emoji".equals(intent.getAction())) {
                String contentString = intent.getStringExtra("magicEmojiId");
                parseMagicId(contentString);
            } else if ("tv.dorvafen.transparent.action.change_user".equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                String newUserId = intent.getStringExtra("userId");
                String newMobileDeviceId = intent.getStringExtra("mobileDeviceId");
                changeUser(token, newUserId, newMobileDeviceId);
            } else if (!"tv.dorvafen.transparent.action.change_chatroom".equals(intent.getAction())) {
                // the change_chatroom action needs no handling here
                if ("tv.dorvafen.transparent.action.block_user".equals(intent.getAction())) {
                    String userIds = intent.getStringExtra("userIds");
                    String mode = intent.getStringExtra("mode");

                    try {
                        // userIds is a JSON array string; malformed JSON is logged and the block
                        // list is left as it is.
                        JSONArray userArray = new JSONArray(userIds);
                        updateBlockedUsers(userArray, mode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("tv.dorvafen.transparent.action.show_magicemoji".equals(intent.getAction())) {
                    setMagicVisibleByUser(intent.getBooleanExtra("show", true));
                } else if ("tv.dorvafen.transparent.action.order_event".equals(intent.getAction())) {
                    String mode = intent.getStringExtra("mode");
                    String eventsString = intent.getStringExtra("events");
                    try {
                        JSONArray events = new JSONArray(eventsString);
                        updateOrderEvents(events, mode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
