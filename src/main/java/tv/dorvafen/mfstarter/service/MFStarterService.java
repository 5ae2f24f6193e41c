/*
 * Runs a long-lived, sticky Android service that starts and supervises a native link server, holds
 * wake and Wi-Fi locks, and connects the danmaku, chat-room, voice-channel, on-screen note and
 * self-update features to remotely fetched configuration. onCreate registers the broadcast
 * receiver, resolves file paths and Globals values, warms several singletons and publishes the
 * static instance. onStart starts a worker thread whose run() waits for a network, loads dispatch
 * domains, downloads keys and resources, and then loops, restarting the link server whenever it is
 * marked stopped, until serverStopping is raised. Static entry points reach the single running
 * instance, and most UI work is posted to mHandler as numbered messages. onDestroy clears the
 * instance, raises serverStopping, and interrupts and joins the worker.
 */
package tv.dorvafen.mfstarter.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.PackageUtils;
import cn.trinea.android.common.util.ShellUtils;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;

import io.rong.imlib.RongIMClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.feedback.LaunchStatsReporter;
import tv.dorvafen.update.UpdateChecker;
import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.danmaku.DanmakuBridge;
import tv.dorvafen.flint.danmaku.DanmakuController;
import tv.dorvafen.mfstarter.MFStarterApplication;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.activity.MainActivity;
import tv.dorvafen.mfstarter.audio.AgoraVoiceManager;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.message.handler.BindMessageHandler;
import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.statistics.FeedbackReporter;
import tv.dorvafen.mfstarter.utils.AesCrypto;
import tv.dorvafen.mfstarter.utils.InterfaceUtils;
import tv.dorvafen.mfstarter.utils.JniLinkServer;
import tv.dorvafen.mfstarter.utils.LiveChannelList;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;
import tv.dorvafen.mfstarter.utils.SensitiveWordManager;
import tv.dorvafen.mfstarter.websocket.MyWebSocketServer;

public class MFStarterService extends Service implements Runnable {
    private static final String LOG_TAG = "MFLink-ServerService";

    /**
     * Static, so it is shared by every instance of the service. acquireWifiLock creates it lazily
     * and both release paths set it back to null, so a null value means no Wi-Fi lock is currently
     * held.
     */
    protected  static WifiManager.WifiLock wifiLock     = null;
    /**
     * Worker thread that runs run(). onStart will not create a second worker while this is
     * non-null, and onDestroy resets it to null after joining, whether or not the thread actually
     * ended.
     */
    protected  static Thread serverThread   = null;
    /**
     * Loop flag for run(). onDestroy raises it before interrupting the worker, so the interrupted
     * sleep ends the loop instead of starting another pass. A failed link-server start also raises
     * it, and run() clears it again on exit.
     */
    protected  static boolean serverStopping  = false;
    /**
     * Set from outside to request a restart. On its next pass, run() force-kills the recorded
     * daemons, marks the link server stopped and starts it again in that same pass.
     */
    public static boolean shouldRestart    = false;
    protected  static List<String> knownPids  = new ArrayList<String>();
    protected  static List<String> pendingPids  = new ArrayList<String>();
    protected  static int maxRestarts = 1;
    /**
     * When false, run() never takes the Wi-Fi lock.
     */
    protected  static boolean wifiLockRequested = false;
    /**
     * Read only when the wake lock is first built: true selects FULL_WAKE_LOCK, false selects
     * PARTIAL_WAKE_LOCK.
     */
    protected  static boolean brightScreenWakeLock = false;
    /**
     * Filled lazily. Several download methods check it for null and load it themselves, so they do
     * not depend on loadSettings having run first.
     */
    static SharedPreferences prefs;
    /**
     * Empty until onCreate builds it from the files directory. A killCastDaemon call made before
     * that reads an empty path, which yields an empty pid set.
     */
    private static String pidFilePath = "";
    /**
     * Backup pid list on external storage. killCastDaemon merges it with the primary list and
     * deletes it afterwards.
     */
    private static String pidBackupFilePath = Environment.getExternalStorageDirectory().getPath()+ "/" + Globals.linkServerPidBakName;
    /**
     * Friendly name that loadSettings fills or generates. It is sent to the link server and the
     * update checker, and shown in the instruction text.
     */
    protected  static String deviceName = "";

    /**
     * The one running service. It is assigned only at the end of onCreate and cleared first thing
     * in onDestroy, and every static entry point returns early or reports failure while it is
     * null.
     */
    static MFStarterService instance = null;
    /**
     * Set by onStart when FloatingService must be recovered before the IM app key is known.
     * parseSystemKey clears it and performs the recovery once the key has been decrypted.
     */
    public static boolean pendingRecover = false;
    /**
     * True while a system key download is in flight. tryDownloadSystemKey and
     * downloadKeysAndResources check it so they do not start a second request.
     */
    static boolean downloadingSystemKey = false;
    /**
     * Written only by setDanmakuDisabled, which also stops FloatingService when the flag turns
     * true.
     */
    public static boolean danmakuDisabled = false;
    /**
     * Danmaku channel opened by startDanmaku. It is always closed and nulled before a new one is
     * opened, when danmaku stops, and in onDestroy.
     */
    private FlintContext danmakuChannel;
    protected NotificationManager notificationManager = null;
    /**
     * Path of the downloaded starter apk, built in onCreate. reportComponentInfo passes it to the
     * update checker as the destination.
     */
    private String apkPath = "";
    private String linkLauncherApkPath = "";
    /**
     * Only the file's existence is used, to report nativePlayer_downloaded in buildServerArgs.
     */
    private String nativePlayerApkPath = "";
    /**
     * Holds the first argument of the last onChangeChatRoom call. setDanmakuDisabled clears it
     * when danmaku is disabled.
     */
    public static String chatRoomId = "";
    /**
     * Voice join request kept until a voice manager exists. initAgora replays it and then clears
     * it, and leaving a channel through DanmakuCallback clears it as well.
     */
    public static JSONObject pendingVoiceJoin = null;
    /**
     * Last mute state that was requested. initAgora applies it to each newly created voice
     * manager.
     */
    public static boolean voiceMuted = false;

    private MFReceiver receiver;

    // 悬浮窗管理
    RelativeLayout floatView;
    /**
     * Full-screen overlay parameters. createFloatView builds them together with floatView and
     * windowManager, so the three are either all set or all null.
     */
    WindowManager.LayoutParams floatLayoutParams;
    WindowManager windowManager;

    /**
     * Views inside the overlay that NotificationTask fills in. They stay null until
     * createFloatView runs, and until then NotificationTask shows nothing.
     */
    RelativeLayout notificationLayout;
    private TextView notificationText;
    private ImageView notificationImage;

    private DanmakuBridge topicSubscriber;
    private DanmakuCallback danmakuListener;
    /**
     * Not reference counted, so one release undoes any number of acquire calls.
     */
    protected PowerManager.WakeLock wakeLock;
    /**
     * Native link server wrapper. Each startLinkServer call creates a new one. The static getters
     * read it and return null or 0 while it is absent.
     */
    JniLinkServer linkServer;
    
    private AgoraVoiceManager voiceManager;
    
    /**
     * Created together by startUpdateTimer and cleared together by stopUpdateTimer. The null check
     * on both is what prevents a second daily timer.
     */
    private Timer updateTimer;
    private NetworkUpdateTask updateTimerTask;

    /**
     * The socket and its two streams are only closed and nulled in disposeClientSocket.
     */
    private Socket clientSocket = null;
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    
    /**
     * Stays true until startLinkServer succeeds. The run() loop starts the server whenever this is
     * true, and the restart path sets it back to true.
     */
    private boolean linkServerStopped = true;

    /**
     * Attempt counters for the three cached downloads. While a counter is 0, a still-valid saved
     * copy in prefs may be used instead of the network. Each network attempt increments the
     * counter, so later retries always download.
     */
    int systemKeyTryCount = 0;
    int systemInfoTryCount = 0;
    int extraResourceTryCount = 0;
    
    /**
     * Kept so showUpdateDialog can cancel the previous update dialog before it shows a new one.
     */
    AlertDialog stopDanmakuDialog = null;
    AlertDialog updateDialog = null;

    /**
     * Stops onStart from adding a second overlay window. createFloatView sets it first, and
     * onDestroy clears it after removing the view.
     */
    private boolean floatViewCreated = false;
    /**
     * Shared by connectRongIM and parseSystemKey. Whichever of the two runs first only sets it;
     * the second one calls connect and clears it. The IM connection is therefore attempted only
     * after both the token step and the key-initialisation step have happened.
     */
    boolean connectToggle = false;
    
    /**
     * Id from the last successful joinVoiceChannel call; that remote stream stays muted. Leaving
     * resets it to 0.
     */
    private int voiceUserId = 0;
    
    /**
     * Copied from the dispatch "upgrade.on" value. run() starts update checks only when it equals
     * 1.
     */
    private int upgradeOn = 0;
    /**
     * User preference from update_info. onCreate combines it with the system-app and root checks
     * to decide Globals.debugEnabled.
     */
    private boolean updateSilent = false;
    
    private String pendingMessage = "";
    
    /**
     * Receives the numbered messages this class posts: 1, 20, 21, 22, 23, 24, 27, 28 and 29. It is
     * built when the service object is constructed.
     */
    Handler mHandler = new ServiceMessageHandler(this);
    
    /**
     * A single cache file, so every note image download overwrites the previous image.
     */
    private String notificationImagePath;

    /**
     * Daily job scheduled by startUpdateTimer. It first installs any update that was already
     * downloaded, then polls connectivity every two seconds until a network is available, and
     * finally asks for component updates. An interrupt is only printed, so the wait keeps going
     * until a network appears.
     */
    private class NetworkUpdateTask extends TimerTask {

        @Override
        public void run() {
            // Runs before the network wait because installing a file that is already on disk needs
            // no connection.
            installUpdate();
            Logger.i(LOG_TAG, "check if network is available, start");
            NetworkInfo networkInfo = null;
            while(true) {
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.isAvailable()) {
                    Logger.i(LOG_TAG, String.format("network is available, type:%s", networkInfo.getTypeName()));
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.i(LOG_TAG, "check if network is available, done");
            
            updateComponents();
        }
        
    }
    
    /**
     * Shows a pushed on-screen note inside the overlay. The constructor scales the layout values
     * to the screen, doInBackground downloads and decodes the optional image off the UI thread,
     * and onPostExecute fills and animates the overlay views.
     */
    class NotificationTask extends AsyncTask<Void, Void, Void> {
        final MFStarterService service = MFStarterService.this;
        private int posX, posY, width, textHeight, imageHeight;
        private int textBgColor;
        private int textSize;
        private int textColor;
        private String notiText;
        private String notiImageUrl;
        private int duration;
        Bitmap bitmap;
        
        public NotificationTask(int posX, int posY, int width, int textHeight, int imageHeight, int textBgColor, int textSize, int textColor,
                String notiText, String notiImageUrl, int duration) {
            Logger.i(LOG_TAG, "NotificationTask init");
            // Scale is Globals.retryLimit divided by a 1920 base. For example, a value of 1280
            // gives 0.667, so a posX of 300 becomes 200 and a textSize of 36 becomes 24.
            float scale = Globals.retryLimit/1920.0f;
            Logger.i(LOG_TAG, "scale:" + scale);
            // A scale below 0.1 is treated as unusable and replaced by 1.0, which leaves the
            // incoming values unscaled.
            if(scale < 0.1) {
                scale = 1.0f;
            }
            // A scale within ten percent of 1.0 is snapped to exactly 1.0. For example, 1.05
            // leaves the values untouched.
            if(scale >= 0.9 && scale <= 1.1) {
                scale = 1.0f;
            }
            // The int casts truncate: 301 × 0.667 = 200.8 becomes 200.
            this.posX = (int)(posX * scale);
            this.posY = (int)(posY * scale);
            this.width = (int)(width * scale);
            this.textHeight = (int)(textHeight * scale);
            this.imageHeight = (int)(imageHeight * scale);
            this.textBgColor = textBgColor;
            this.textSize = (int)(scale * textSize);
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
        
        @Override
        protected Void doInBackground(Void... params) {
            // Without both an image url and a cache path nothing is downloaded, and bitmap stays
            // null.
            if(notiImageUrl != null && !notiImageUrl.equals("")) {
                boolean ret = false;

                if(notificationImagePath != null && !notificationImagePath.equals("")) {
                    Logger.d(LOG_TAG, "download notification image");
                    // Blocking download into the single cache file. A failed download leaves
                    // bitmap null, which later suppresses the whole note.
                    ret = HttpRequestTask.downloadFile(notiImageUrl, notificationImagePath);
                    if(!ret) {
                        Logger.i(LOG_TAG, "download notification image failed");
                    } else {
                        File file = new File(notificationImagePath);
                        if(!file.exists()) {
                            Logger.i(LOG_TAG, "notification image not found");
                        } else {
                            String path = notificationImagePath;
                            Logger.d(LOG_TAG, "decode bitmap from image cache");
                            try {
                                // Decoded at the target width and image height. An
                                // OutOfMemoryError is caught and handled like a failed download.
                                bitmap = MfLinkUtils.decodeSampledBitmap(path, width, this.imageHeight);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                bitmap = null;
                            }
                        }
                    }
                }
            } else {
                Logger.d(LOG_TAG, "notification image url is null or empty");
            }
            
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {
            Logger.d(LOG_TAG, "show notification start");
            // The overlay views exist only after createFloatView, so without them the note is
            // dropped.
            if(notificationLayout == null || notificationText == null || notificationImage == null) {
                Logger.w(LOG_TAG, "notification view is null");
                return;
            }
            // A note that asked for an image is dropped entirely when the image could not be
            // loaded; it is not shown as text only.
            if(notiImageUrl != null && !notiImageUrl.isEmpty() && bitmap == null) {
                Logger.w(LOG_TAG, "notification image url is not null but bitmap is null");
                return;
            }

            // The position is applied as margins on the existing layout params, so the layout's
            // parent must be a RelativeLayout or the cast fails.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)notificationLayout.getLayoutParams();
            params.leftMargin = posX;
            params.topMargin = posY;
            notificationLayout.setLayoutParams(params);
            
            notificationText.setText(notiText);
            notificationText.setWidth(width);
            notificationText.setHeight(textHeight);
            notificationText.setTextColor(textColor);
            // Set in raw pixels because textSize was already scaled to the screen in the
            // constructor.
            notificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // The text view's background must be a GradientDrawable from the layout resource; its
            // fill colour is replaced for each note.
            GradientDrawable drawable = (GradientDrawable)notificationText.getBackground();
            drawable.setColor(textBgColor);
            
            if(bitmap != null) {
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)notificationImage.getLayoutParams();
                imageParams.width = width;
                imageParams.height = imageHeight;
                notificationImage.setLayoutParams(imageParams);
                notificationImage.setImageBitmap(bitmap);
                notificationImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the image's space in the layout.
                notificationImage.setVisibility(View.INVISIBLE);
            }
            
            // Slides in horizontally from one full width to the left of its resting position, over
            // one second.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(1000);
            
            notificationLayout.setVisibility(View.VISIBLE);
            notificationLayout.startAnimation(animation);
            
            Timer t = new Timer();
            // duration is in seconds, so 5 schedules BitmapMessageTask on a new Timer 5000 ms
            // later.
            t.schedule(new BitmapMessageTask(this), duration*1000);
            
            // Delivery is reported to both stats reporters only after the note has actually been
            // displayed.
            LaunchStatsReporter.getInstance(instance).reportPushNoteReceived();
            FeedbackReporter.getInstance().reportPushNoteReceived();
            
            Logger.d(LOG_TAG, "show notification end");
        }
    }

    /**
     * Builds the ongoing-notification pieces and appends the Wi-Fi SSID to the instruction text
     * unless the network type is Ethernet. It ends by broadcasting a UI refresh so visible screens
     * can update their state.
     */
    private void showNotification() {

        int icon = R.drawable.notification;

        // setup the notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String instructionText = getString(R.string.instruction) + deviceName;
        if(Globals.getNetworkType() != ConnectivityManager.TYPE_ETHERNET) {
            String ssid = "";
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null) {
            	ssid = wifiInfo.getSSID();
            }
            if(ssid != null) {
                instructionText += "(SSID:" + ssid + ")";
            }
        }

        CharSequence tickerText = getString(R.string.notif_server_starting);
        long when = System.currentTimeMillis();

        // make the notification itself
        Notification notification = new Notification(icon, tickerText, when);
        CharSequence contentTitle = getString(R.string.notif_title);

        PendingIntent in = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        sendUpdateUiBroadcast();
        Logger.w(LOG_TAG, "Notication setup done");
    }


    /**
     * Clears every notification of this app and leaves foreground state. It fetches the manager
     * itself in case showNotification never ran.
     */
    private void cancelNotification() {
        // Cancel any previous notifications
        if (notificationManager == null) {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        notificationManager.cancelAll();
        Logger.d(LOG_TAG, "Cleared notification");
        stopForeground(true);
    }

    /**
     * Collects device, display, channel and network facts into one JSON string that is handed to
     * the native link server. If building the JSON fails, an empty string is returned.
     */
    private String buildServerArgs() {
        boolean installed = false;
        boolean downloaded = false;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, a 1920 by 1080 display gives "1920X1080".
        String pixels = displayMetrics.widthPixels + "X" + displayMetrics.heightPixels;
        int densityDpi = displayMetrics.densityDpi;
        String uniqueId = "";
        if (Globals.getContext() ==null) {
            Logger.e(LOG_TAG, "Context is null");
            uniqueId = "ContextIsNull";
        }else {
            uniqueId = MfLinkUtils.getDeviceUniqueId(Globals.getContext());
        }
        String clientType = "";
        String channel = "";
        String subchannel = "";
        try {
            // The channel values come from the manifest meta-data keys clienttype, leancloud and
            // subchannel.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null){
                clientType = applicationInfo.metaData.getString("clienttype");
                channel = applicationInfo.metaData.getString("leancloud");
                subchannel = applicationInfo.metaData.getString("subchannel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            subchannel = "";
        }
        // network type
        String type="" ;
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network, or with a network that is neither Wi-Fi nor Ethernet,
        // network_type is sent as an empty string.
        if(info!=null) {
        	if(info.getType()== ConnectivityManager.TYPE_WIFI) {
        		type = "wifi";
        	} else if(info.getType()==ConnectivityManager.TYPE_ETHERNET ) {
        		type ="ethernet";
        	} else {
        		type ="";
        	}
        }
        try {
            // The lookup succeeds only when the package is installed; NameNotFoundException means
            // it is not installed.
            getPackageManager().getApplicationInfo(Globals.nativePlayerPackage, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(LOG_TAG, "The Nativeplayer is not installed!");
            installed = false;
        }
        // "Downloaded" only means the apk file exists in the files directory, independent of
        // whether it is installed.
        File file = new File(nativePlayerApkPath);
        if(file.exists()) {
            downloaded = true;
        }
        JSONObject jsonObject = new JSONObject();
        String argsString = "";
        try {
            jsonObject.put("device_name", deviceName);
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("android_version", Build.VERSION.RELEASE);
            jsonObject.put("android_apilevel", Build.VERSION.SDK_INT);
            jsonObject.put("pixels", pixels);
            jsonObject.put("densityDpi", densityDpi);
            jsonObject.put("device_uniqueID", uniqueId);
            jsonObject.put("MFLinkStarter_version", MfLinkUtils.getVersionName());
            jsonObject.put("channel", channel);
            jsonObject.put("subchannel", subchannel);
            jsonObject.put("type", clientType);
            jsonObject.put("network_type", type);
            jsonObject.put("nativePlayer_installed", installed);
            jsonObject.put("nativePlayer_downloaded", downloaded);
            
            argsString = jsonObject.toString();
            Logger.i(LOG_TAG, "MFLinkServer 's args:[" + argsString + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return argsString;
    }

    /**
     * Force-kills every daemon recorded in the pid files before it creates a new JniLinkServer, so
     * stale processes do not linger next to the new one. It then marks the link server as running
     * so the run() loop stops starting it on every pass.
     */
    private void startLinkServer() throws IOException {
        Logger.d(LOG_TAG, "stop MFLinkServer before run JniLinkServer");
        killCastDaemon(true);
        linkServer = new JniLinkServer();
        String serverArgsString = buildServerArgs();
        linkServer.startLinkServer(serverArgsString);
        linkServerStopped = false;
    }

    /**
     * Uses the non-forced kill, which does nothing unless Globals.verboseLogging is set.
     */
    private void killDaemonOnExit() {
        killCastDaemonNow();
    }

    /**
     * Builds the lock once and reuses it. Because the lock is not reference counted, repeated
     * acquire calls need only a single release.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if(brightScreenWakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MFLinkStarter");
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MFLinkStarter");
            }
            wakeLock.setReferenceCounted(false);
        }
        Logger.w(LOG_TAG, "Acquiring wake lock");
        wakeLock.acquire();
    }

    /**
     * Nulls the lock after releasing it, so the next acquire builds a new one and reads
     * brightScreenWakeLock again.
     */
    private void releaseWakeLock() {
        Logger.w(LOG_TAG, "Releasing wake lock");
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Logger.w(LOG_TAG, "Finished releasing wake lock");
        } else {
            Logger.w(LOG_TAG, "Couldn't release null wake lock");
        }
    }

    /**
     * True only when a worker exists and is still alive. A thread object left behind after run()
     * returned counts as not running.
     */
    public static boolean isRunning() {
        if (serverThread == null) {
            Logger.e(LOG_TAG, "Server is not running (null serverThread)");
            return false;
        }else{
            Logger.d(LOG_TAG, "serverThread is not null!");
        }
        if (!serverThread.isAlive()) {
            Logger.e(LOG_TAG, "serverThread non-null but !isAlive()");
            return false;
        }else{
           Logger.d(LOG_TAG, "Server is alive!");
        }
        return true;
    }

    /**
     * Reports only whether the Wi-Fi radio is enabled, not whether it is connected. Returns false
     * when the global context is missing.
     */
    public static boolean isWifiEnabled() {
        boolean rt = false;
        Context context = Globals.getContext();
        if(context==null){
            Logger.e(LOG_TAG, "Context is null");
        }else{
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if ((wifi != null) && (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                rt = true;
            }
        }
        return rt;
    }

    /**
     * The lock is created without being held and is not reference counted, so calling this twice
     * still needs only one release.
     */
    private void acquireWifiLock() {
        Logger.w(LOG_TAG, "Taking wifi lock");

        if (wifiLock == null) {
            // Get a wifi lock (not acquired yet)
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock("MFServer");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        Logger.w(LOG_TAG, "Releasing wifi lock");

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Converts the Wi-Fi IP integer through Globals.intToInetAddress. Returns null when the
     * context is missing, when Wi-Fi is off, or when the IP is 0, which means no address has been
     * assigned.
     */
    public static InetAddress getLocalIpAddress() {
        InetAddress localAddress = null;
        Context context = Globals.getContext();
        if(context==null){
            Logger.e(LOG_TAG, "Context is null");
        }else{
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if ((wifi == null) || (!isWifiEnabled())) {
                return null;
            }

            WifiInfo wifiInfo = wifi.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            if (ip == 0) {
                return null;
            }
            localAddress = Globals.intToInetAddress(ip);
        }
        return localAddress;
    }

    /**
     * Simply mirrors linkServerStopped; run() starts the server whenever this returns true.
     */
    private boolean shouldStartLinkServer() {
        if (linkServerStopped) {
            return true;
        }

        return false;
    }

    /**
     * Non-forced variant that does nothing unless Globals.verboseLogging is set.
     */
    static int killCastDaemonNow() {
        return killCastDaemon(false);
    }

    /**
     * Kills every pid listed in the primary and backup pid files. When neither file lists any pid,
     * it falls back to killall on the process name. Both files are then deleted. It returns
     * killall's exit value in the fallback case, -1 when the fallback throws or when pids were
     * listed, and 0 when the guard skips everything.
     */
    static int killCastDaemon(Boolean forceKill) {
        int rtCode = 0;
        if (Globals.verboseLogging || forceKill) {
            // Read the pid file, extract the list of pids, and kill each one
            HashSet<String> pidList = readPidFile(pidFilePath);
            // The HashSet drops duplicates, so a pid present in both files is killed once. For
            // example, {101, 102} merged with {102, 103} kills 101, 102 and 103.
            HashSet<String> backupPidList = readPidFile(pidBackupFilePath);
            for(int i = 0; i < backupPidList.size(); i++){
                String pid = (String)backupPidList.toArray()[i];
                if(!pidList.contains(pid)){
                    pidList.add(pid);
                }
            }
            for (int i = 0; i < pidList.size(); i++) {
                String pid = (String)pidList.toArray()[i];
                if (pid == null) {
                    continue;
                }

                try {
                    Logger.i(LOG_TAG, "kill cast daemon pid:" + pid);
                    // Integer.valueOf throws on a non-numeric line. The catch logs the failure and
                    // the loop moves on to the next pid.
                    android.os.Process.killProcess(Integer.valueOf(pid));
                } catch (Exception e) {
                    Logger.i(LOG_TAG, "kill pid[" + pid + "] failed, " + e.getMessage());
                }
            }

            // Only an empty merged list triggers killall, so a list of pids that are already dead
            // never falls back to it.
            if (pidList.size() <= 0) {
                Logger.i(LOG_TAG, "kill all cast daemon!");

                // No pids recorded, kill any daemons with killall
                try {
                    String cmd = "killall " + Globals.linkServerName;
                    Process process = Runtime.getRuntime().exec(cmd);
                    process.waitFor();
                    rtCode = process.exitValue();
                } catch (Exception e) {
                    rtCode = -1;
                    Logger.i(LOG_TAG, "kill all cast daemon failed, " + e.getMessage());
                }
            }else{
                rtCode = -1;
            }

            // Delete the temp file from disk
            try {
                // Both files are deleted even if some kills failed, so the next call starts from
                // an empty list and uses killall.
                File file = new File(pidFilePath);
                file.delete();
            } catch (Exception e) {
                Logger.i(LOG_TAG, "delete pid file failed, " + e.getMessage());
            }
            
            // Delete the temp file from disk
            try {
                File file = new File(pidBackupFilePath);
                file.delete();
            } catch (Exception e) {
                Logger.i(LOG_TAG, "delete pid backup file failed, " + e.getMessage());
            }
            Logger.d(LOG_TAG, "killCastDaemon value:" + rtCode);
        } else {
            Logger.d(LOG_TAG, "Globals.IS_WATCHING == false, so we wont kill deamon");
        }
        return rtCode;
    }

    /**
     * Reads one pid per line and stops at end of file or at the first empty line, so lines after a
     * blank line are ignored. A missing or unreadable file yields an empty set, not an error.
     */
    static HashSet<String> readPidFile(String filePath) {
        HashSet<String> pidList = new HashSet<String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));

            boolean notDone = true;
            while (notDone) {
                String nextPid = reader.readLine();
                if (nextPid == null) {
                    notDone = false;
                } else if (nextPid.length() <= 0) {
                    notDone = false;
                } else {
                    pidList.add(nextPid);
                }
            }

            reader.close();
        } catch (Exception e) {
            Logger.i(LOG_TAG, "get cast pids failed, " + e.getMessage());
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception c) {
                    c.printStackTrace();
                }
            }
        }

        return pidList;
    }

    /**
     * Loads the device friendly name, or creates one and saves it. It always returns true.
     */
    private boolean loadSettings() {
        Logger.d(LOG_TAG, "Loading settings");

        prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        deviceName = prefs.getString("DeviceFriendName", Globals.screenplusPrefix);
        // A stored name equal to the bare prefix, which is also the default when the key is
        // missing, means no name has been chosen yet. In that case the prefix gets four random
        // digits, e.g. prefix followed by "3071".
        if (deviceName.equals(Globals.screenplusPrefix)) {
            String genamedevice = Globals.screenplusPrefix;
            for (int i=0; i<4; i++) {
                genamedevice += (int)(Math.floor(Math.random()*10.0));
            }
            deviceName = genamedevice;

            // Save settings so names persist
            prefs.edit().putString("DeviceFriendName", genamedevice).commit();
            Logger.d(LOG_TAG, "Create device name " + deviceName);
        }

        Logger.d(LOG_TAG, "Using device name " + deviceName);
        return true;
    }

    /**
     * Posts message 22 with the note in obj and the duration in arg1. Returns 1 once the message
     * is queued and 0 when no service instance exists; the toast itself appears later, when the
     * handler processes the message.
     */
    public static int showToastNote(String note, int duration) {

        if(instance == null) {
            Logger.d(LOG_TAG, "showToastNote failed. gMFStarterService is null");
            return 0;
        }

        Message msg = new Message();
        msg.what = 22;
        msg.obj = note;
        msg.arg1 = duration;
        instance.mHandler.sendMessage(msg);

        return 1;
    }

    /**
     * A duration of 0 selects LENGTH_SHORT and any other value selects LENGTH_LONG. Nothing is
     * shown when isDomyDevice is true.
     */
    final void showToast(String note, int duration) {

        if (duration == 0) {

            if (!MfLinkUtils.isDomyDevice()) {
                Toast.makeText(this, note, Toast.LENGTH_SHORT).show();
            }

        } else {

            if (!MfLinkUtils.isDomyDevice()) {
                Toast.makeText(this, note, Toast.LENGTH_LONG).show();
            }

        }
    }
    

    /**
     * On a connected socket, shuts down both directions before closing. Any failure while closing,
     * including a close on a null clientSocket, is swallowed by the catch blocks. Each stream
     * reference is nulled only when its close succeeded.
     */
    public void disposeClientSocket() {
        Logger.e(LOG_TAG, "disposeClientSocket!");
        if(clientSocket != null && clientSocket.isConnected()) {
            try {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            } catch (IOException e) {
            }
        } else {
            try {
                clientSocket.close();
            } catch (Exception e) {
            }
        }
        clientSocket = null;
        
        if(socketInput != null) {
            try {
                socketInput.close();
                socketInput = null;
            } catch (Exception e) {
            } 
        }

        if(socketOutput != null) {
            try {
                socketOutput.close();
                socketOutput = null;
            } catch (Exception e) {
            } 
        }
    }

    
    /**
     * Read fresh from the display metrics on each call; reportComponentInfo uses it for the update
     * checker.
     */
    public int getDensityDpi() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        return densityDpi;
    }
    
    /**
     * Same width "X" height format that buildServerArgs sends to the link server.
     */
    public String getScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        String pixels = displayMetrics.widthPixels + "X" + displayMetrics.heightPixels;
        return pixels;
    }
    
    /**
     * Returns null while the service or the link server is absent; otherwise it asks the native
     * wrapper.
     */
    public static String getDeviceDescription() {
        if(instance == null || instance.linkServer == null) {
            return null;
        } else {
            return instance.linkServer.getDeviceDescription();
        }
    }
    
    /**
     * Returns 0 while the service or the link server is absent.
     */
    public static int getLinkServerVersion() {
        if(instance == null || instance.linkServer == null) {
            return 0;
        } else {
            return instance.linkServer.getLinkServerVersion();
        }
    }
    
    /**
     * Posts message 20 only while FloatingService is running, the same as the notifyStopDanmaku
     * extra in onStart.
     */
    public static void checkDanmakuAvailable() {
        Logger.i(LOG_TAG, "checkDanmaku is available");
        if(instance != null && FloatingService.isServiceRunning()) {
            instance.mHandler.sendEmptyMessage(20);
        }
    }
    
    public static void startFlintDanmaku() {
        Logger.i(LOG_TAG, "try to start flint receiver and danmaku");
        if(instance != null) {
            instance.startDanmaku();
        }
    }
    
    public static void stopFlintDanmaku() {
        Logger.i(LOG_TAG, "try to stop flint receiver and danmaku");
        if(instance != null) {
            instance.stopDanmakuService();
        }
    }
    
    /**
     * Needs a running instance and enabled Wi-Fi, and does not start a second request while one is
     * still in flight.
     */
    public static void tryDownloadSystemKey() {
        if(instance != null && MfLinkUtils.isWifiEnabled()) {
            Logger.d(LOG_TAG, "try download system key");
            if(downloadingSystemKey) {
                Logger.d(LOG_TAG, "system key is been downloading");
                return;
            }
            instance.downloadSystemKey();
        }
    }
    
    /**
     * Cancels the receiver's timer service, stops danmaku with mode 2, which always stops
     * FloatingService as well, calls stopSelf and then ends the process with System.exit(0). The
     * final log line is never reached.
     */
    public static void shutdownService() {
        if(instance != null) {
            Logger.d(LOG_TAG, "cancel alarm manager");
            MFReceiver.cancelTimerService(instance);

            Logger.d(LOG_TAG, "stop flint danmaku");
            instance.stopDanmaku(2);

            Logger.d(LOG_TAG, "stop mfstarterservice");
            instance.stopSelf();

            Logger.d(LOG_TAG, "system exit");
            System.exit(0);
            Logger.d(LOG_TAG, "system exit2");
        }
    }
    
    /**
     * Sends the subscription string through the topic subscriber. It does nothing until
     * startDanmaku has created the subscriber.
     */
    public static void subscribeAll() {
        if(instance != null && instance.topicSubscriber != null) {
            instance.topicSubscriber.sendReceiverDanmakuInfo("*:*");
        }
    }
    
    /**
     * Returns false when no instance exists or when FloatingService.shouldIgnoreUser rejects the
     * sender. Otherwise it returns the result of leaveVoiceChannelInternal.
     */
    public static boolean leaveVoiceChannel(String userId, String deviceId) {
        if(instance == null) {
            Logger.d(LOG_TAG, "onLeaveVoiceChannel failed! gMFStarterService not started");
            return false;
        } else {
            if(!FloatingService.shouldIgnoreUser(userId, deviceId)) {
                return instance.leaveVoiceChannelInternal();
            }
        }

        return false;
    }

    /**
     * Disabling also stops FloatingService and clears chatRoomId; enabling only stores the flag.
     * Both directions resubscribe afterwards.
     */
    public static void setDanmakuDisabled(boolean disable) {
        danmakuDisabled = disable;
        
        if(danmakuDisabled && instance != null) {
            Logger.i(LOG_TAG, "danmaku is disabled by interface");
            instance.stopFloatingService();
            chatRoomId = "";
        }
        
        subscribeAll();
    }
    
    /**
     * Same sender filter as leaveVoiceChannel. Returns false when filtered out or when no voice
     * manager exists.
     */
    public static boolean setMuted(boolean mute, String userId, String deviceId) {
        if(instance == null) {
            Logger.d(LOG_TAG, "onMute failed! gMFStarterService not started");
            return false;
        } else {
            if(!FloatingService.shouldIgnoreUser(userId, deviceId)) {
                return instance.setVoiceMuted(mute);
            }
        }

        return false;
    }
    
    /**
     * Same sender filter. Returns the result of joinVoiceChannel's validation and join.
     */
    public static boolean onJoinVoiceChannel(String channelId, String extraInfo, int voiceId, boolean requestAudio, String userId, String deviceId) {

        if(instance == null) {
            Logger.d(LOG_TAG, "onJoinVoiceChannel failed! gMFStarterService not started");
            return false;
        } else {
            if(!FloatingService.shouldIgnoreUser(userId, deviceId)) {
                return instance.joinVoiceChannel(channelId, extraInfo, voiceId, requestAudio);
            }
        }

        return false;
    }
    
    private void stopFloatingService() {
        Intent intent = new Intent(this, FloatingService.class);
        stopService(intent);
    }
    
    /**
     * Passes every value as an Intent extra. FloatingService reads them when it starts; it
     * receives no other arguments.
     */
    private void startFloatingService(int mode, String token, String userId, String mobileDeviceId, int eventId, String chatRoomId, String pushTag,
            boolean isInterface) {
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("mode", mode);
        intent.putExtra("token", token);
        intent.putExtra("userId", userId);
        intent.putExtra("mobileDeviceId", mobileDeviceId);
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatRoomId", chatRoomId);
        intent.putExtra("pushTag", pushTag);
        intent.putExtra("isInterface", isInterface);

        startService(intent);
    }

    /**
     * Built on the global context with the system-alert window type, because a service has no
     * activity window to attach a dialog to. Both buttons receive the same handler, so they can
     * accept or reject this particular bind request.
     */
    void showBindConfirmDialog(BindMessageHandler handler) {
        String msg = getString(R.string.bind_msg2, handler.getSenderUserName());
        AlertDialog.Builder builder = new AlertDialog.Builder(Globals.getContext());
        builder.setMessage(msg).setCancelable(true);
        builder.setPositiveButton(R.string.yes, new BindConfirmListener(this, handler));
        builder.setNegativeButton(R.string.no, new BindCancelListener(this, handler));

        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    
    /**
     * Posts message 28 with the handler. Returns 1 when queued and 0 without a running instance.
     */
    public static int showBindDialog(BindMessageHandler handler) {
        if(instance == null) {
            Logger.d(LOG_TAG, "showBindDialog failed. gMFStarterService is null");
            return 0;
        }

        Message msg = new Message();
        msg.what = 28;
        msg.obj = handler;
        instance.mHandler.sendMessage(msg);

        return 1;
    }

    /**
     * Posts message 23 with the note. Returns 1 when queued and 0 without a running instance.
     */
    public static int showAlertNote(String note) {
        if(instance == null) {
            Logger.d(LOG_TAG, "showAlertNote failed. gMFStarterService is null");
            return 0;
        }

        Message msg = new Message();
        msg.what = 23;
        msg.obj = note;
        instance.mHandler.sendMessage(msg);

        return 1;
    }

    /**
     * Uses the system-alert window type so the dialog can be shown from the service. No dialog is
     * shown when isDomyDevice is true.
     */
    final void showAlertDialog(String note) {

        if (MfLinkUtils.isDomyDevice()) {

            Logger.d(LOG_TAG, "Don't show alert note for acmetv");

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notification).setMessage(note).setCancelable(true);
            builder.setPositiveButton(R.string.ok, new CancelDialogListener(this));

            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();

        }
    }
    
    /**
     * Return codes: 0 success, -1 empty input, -2 "result" false or missing, -3 no "message"
     * object, -4 malformed JSON. Only success writes Globals.startCount (default 0) and
     * Globals.maxStartCount (default 3).
     */
    final int parseSystemInfo(String result) {
        int ret = 0;
        if(result == null || result.isEmpty()) {
            ret = -1;
            Logger.w(LOG_TAG, "get system info failed");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean bool = jsonObject.optBoolean("result", false);
                if(!bool) {
                    Logger.w(LOG_TAG, "get appkey with result:" + bool);
                    ret = -2;
                } else {
                    JSONObject jObject;
                    jObject = jsonObject.optJSONObject("message");
                    if(jObject == null) {
                        ret = -3;
                    } else {
                        Globals.startCount = jObject.optInt("barrageTvDefault", 0);
                        Globals.maxStartCount = jObject.optInt("feedbackLevel", 3);
                        Logger.i(LOG_TAG, "HIDE_DANMAKU_VIEW: " + Globals.startCount);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = -4;
            }
        }
        
        return ret;
    }
    
    /**
     * Applies a system key response: it decrypts the voice key and posts message 29, then decrypts
     * the IM key and initialises the IM client in the main process. Return codes: 0 success, -1
     * empty input, -2 "result" false, -3 missing message or empty IM key or malformed JSON, -4
     * decryption failure. It also validates the saved copy, so checking a cached response applies
     * its keys as a side effect.
     */
    final int parseSystemKey(String result)
    {
        int ret = 0;
        String voiceAppKey = "";
        String rongAppKey = "";
        if(result==null || result.isEmpty()) {
            ret = -1;
            Logger.w(LOG_TAG, "get appkey failed");
        } else {
            Logger.i(LOG_TAG, "parseSystemKey");
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean bool = jsonObject.optBoolean("result", false);
                if(!bool) {
                    Logger.w(LOG_TAG, "get appkey with result:" + bool);
                    ret = -2;
                } else {
                    JSONObject jObject;
                    jObject = jsonObject.optJSONObject("message");
                    if(jObject == null) {
                        Logger.w(LOG_TAG, "get appkey with null message");
                        ret = -3;
                    } else {
                        voiceAppKey = jObject.optString("voiceAppKey", "");
                        rongAppKey = jObject.optString("rongAppKey", "");
                        try {
                            // The voice key is handled independently of the IM key. Message 29 is
                            // posted only after Globals.voiceAppKey holds the decrypted value.
                            if(!voiceAppKey.isEmpty()) {
                                Globals.voiceAppKey = AesCrypto.getInstance().decrypt(voiceAppKey);
                                mHandler.sendEmptyMessage(29);
                            }
                            // The IM key is reapplied only when no key is stored yet or the IM
                            // client instance is missing. Otherwise the already-initialised client
                            // keeps its key and the result stays 0.
                            if(!rongAppKey.isEmpty() && (Globals.rongAppKey.isEmpty() || Globals.rongAppKey == null || RongIMClient.getInstance() == null)) {
                                Globals.rongAppKey = AesCrypto.getInstance().decrypt(rongAppKey);
                                // Initialisation happens only when the current process name equals
                                // the package name, so secondary processes of the app skip it.
                                if (this.getApplicationInfo().packageName.
                                        equals(MfLinkUtils.getCurrentProcessName(this.getApplicationContext()))) {
                                    RongIMManager.getInstance().init(this, Globals.rongAppKey);
                                    // Second half of the connectToggle pairing. If connectRongIM
                                    // already ran with a saved token, the toggle is true and the
                                    // stored token is used to connect now. Otherwise the toggle is
                                    // set and connectRongIM makes the connection later.
                                    if(connectToggle) {
                                        RongIMManager.getInstance().connect(RongIMManager.getInstance().getToken(), (RongIMClient.ConnectCallback)null);
                                        connectToggle = false;
                                    } else {
                                        connectToggle = true;
                                    }
                                }
                                // The recovery that onStart deferred happens here, once the IM key
                                // is available. The flag is cleared even when isDomyDevice
                                // prevents the service from starting.
                                if(pendingRecover) {
                                    pendingRecover = false;
                                    Log.d(LOG_TAG, "try to recover FloatingService");

                                    if (MfLinkUtils.isDomyDevice()) {
                                        Log.d(LOG_TAG, "try to recover FloatingService, not start service for acmetv");
                                    } else {
                                        Intent intent = new Intent(this, FloatingService.class);
                                        intent.putExtra("recover", true);
                                        startService(intent);
                                    }
                                }
                            }else if(rongAppKey.isEmpty()){
                                // An empty IM key fails with -3 even when the voice key above was
                                // applied successfully.
                                Logger.w(LOG_TAG, "get appkey with empty rong app key");
                                ret = -3;
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.w(LOG_TAG, "get appkey failed! decrypt failed");
                            ret = -4;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.w(LOG_TAG, "get appkey failed! parse json failed");
                ret = -3;
            }
        }
        
        if(ret == 0) {
            Logger.i(LOG_TAG, "parseSystemKey done");
        }
        
        return ret;
    }
    
    /**
     * Nulls the reference after unregistering, so onDestroy does not unregister the same receiver
     * a second time.
     */
    public static void unregisterReceiver() {
        if(instance != null && instance.receiver != null) {
            instance.unregisterReceiver(instance.receiver);
            instance.receiver = null;
        }
    }
    
    /**
     * Mutes or unmutes all remote audio. When unmuting, the stream of voiceUserId is muted again
     * so it stays silent. The state is saved as voiceMuteSpeaker in danmaku_info and reported to
     * both stats reporters. Returns false only when no voice manager exists.
     */
    private boolean setVoiceMuted(boolean mute) {
        if(voiceManager == null) {
            return false;
        }

        voiceManager.muteAllRemoteAudio(mute);
        if(!mute) {
            voiceManager.muteRemoteAudioStream(voiceUserId, true);
        }
        SharedPreferences preferences = getSharedPreferences("danmaku_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("voiceMuteSpeaker", mute);
        editor.commit();
        
        if(mute) {
            LaunchStatsReporter.getInstance(this.getApplicationContext()).reportVoiceMuted();
            FeedbackReporter.getInstance().reportVoiceChannelMuted();
        } else {
            LaunchStatsReporter.getInstance(this.getApplicationContext()).reportVoiceUnmuted();
            FeedbackReporter.getInstance().reportVoiceChannelUnmuted();
        }      

        return true;
    }

    /**
     * Mode 2 launches an external activity with channelId as its url through am. Modes 0 and 1
     * start FloatingService, with channelName passed as the pushTag extra. Any other mode is
     * ignored.
     */
    final void handleDanmakuMode(int mode, String token, String userId, String deviceId, int eventId, String channelId, String channelName, boolean isInterface) {
        if (mode == 2) {
            // This string is used only for the log line; the command that actually runs is the
            // argument array below.
            String cmd = "am start --user 0 -f 0x14000000 -n tv.dorvafen.transparent/.MainActivity --es url " + channelId;
            Logger.d(LOG_TAG, " try to execute : " + cmd);
            try {
                // the url is passed as one argument so it cannot add options to the command
                Runtime.getRuntime().exec(new String[] {"am", "start", "--user", "0", "-f", "0x14000000", "-n",
                        "tv.dorvafen.transparent/.MainActivity", "--es", "url", String.valueOf(channelId)});
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Result 0 is reported even when exec threw an IOException.
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", 0);
        } else if(mode == 0 || mode == 1) {
            startFloatingService(mode, token, userId, deviceId, eventId, channelId, channelName, isInterface);
        }
    }
    
    /**
     * The token arrives asynchronously through RongTokenCallback.
     */
    private void downloadToken(String deviceId) {
        Logger.d(LOG_TAG, "download token");
        RongIMManager.getInstance().fetchToken(deviceId, new RongTokenCallback(this));
    }

    /**
     * Translates commands from the danmaku channel into calls on FloatingService or this service.
     * Setters that also write a pending value on FloatingService keep the latest value there
     * besides forwarding it. The unblock, remove-order, interact-state, change-user and
     * display-type commands only forward.
     */
    private class DanmakuCallback extends DanmakuController {

        @Override
        public void startDanmaku(JSONObject jsonObject) {
            // Posted as message 1, the same message type that sendJoinChatRoomCmd uses, so both
            // ways of starting danmaku pass through the handler.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = jsonObject;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void sendDanmaku(JSONObject jsonObject) {
            // Missing fields fall back to defaults: empty text, priority 0, mode 1, duration 0,
            // head and tail -1. The chat room comes from FloatingService, not from the message.
            FloatingService.onDanmakuMessage(jsonObject.optString("text", ""), jsonObject.optString("senderUserId", ""),
                    FloatingService.getChatRoomId(), jsonObject.optInt("danmakuPriority", 0), jsonObject.optString("name", ""),
                    jsonObject.optString("danmakuColor", ""), jsonObject.optInt("danmakuMode", 1), jsonObject.optLong("danmakuDuration", 0),
                    jsonObject.optInt("danmakuHead", -1), jsonObject.optInt("danmakuTail", -1));
        }

        @Override
        public void setTransparency(float param, String uid, String deviceId) {
            FloatingService.pendingTransparency = param;
            FloatingService.onSetDanmakuTransparency(param, uid, deviceId);
        }

        @Override
        public void setMaxLines(int param, String uid, String deviceId) {
            FloatingService.pendingMaxLines = param;
            FloatingService.onSetDanmakuMaxLines(param, uid, deviceId);
        }

        @Override
        public void blockUsers(JSONArray param, String uid, String deviceId) {
            FloatingService.pendingBlockedUsers = param;
            FloatingService.onBlockUsers(param, "block", uid, deviceId);
        }

        @Override
        public void unblockUsers(JSONArray param, String uid, String deviceId) {
            FloatingService.onBlockUsers(param, "unblock", uid, deviceId);
        }

        @Override
        public void updateBlockedUsers(JSONArray param, String uid, String deviceId) {
            FloatingService.pendingBlockedUsers = param;
            FloatingService.onBlockUsers(param, "update", uid, deviceId);
        }

        @Override
        public void addOrderEvents(JSONArray param, String uid, String deviceId) {
            FloatingService.pendingOrderEvents = param;
            FloatingService.onOrderEventTag(param, "add", uid, deviceId);
        }

        @Override
        public void removeOrderEvents(JSONArray param, String uid, String deviceId) {
            FloatingService.onOrderEventTag(param, "remove", uid, deviceId);
        }

        @Override
        public void updateOrderEvents(JSONArray param, String uid, String deviceId) {
            FloatingService.pendingOrderEvents = param;
            FloatingService.onOrderEventTag(param, "update", uid, deviceId);
        }

        @Override
        public void setInteractState(JSONObject param, String uid, String deviceId) {
            FloatingService.onSetInteractState(param, uid, deviceId);
        }

        @Override
        public void hideDanmaku(String uid, String deviceId, int end) {
            FloatingService.pendingShowDanmaku = false;
            FloatingService.onHideDanmakuCmd(uid, deviceId, end);
        }

        @Override
        public void showDanmaku(String uid, String deviceId) {
            FloatingService.pendingShowDanmaku = true;
            FloatingService.onShowDanmakuCmd(uid, deviceId);
        }

        @Override
        public void changeChatRoom(String param, String uid, String deviceId) {
            // null is passed as the first argument, so the static chatRoomId becomes null and
            // param is used directly as the chat room, without a LiveChannelList lookup.
            onChangeChatRoom(null, param, uid);
        }

        @Override
        public void changeUser(String param, String uid, String deviceId, String oldUserId, String oldDeviceId) {
            FloatingService.onChangeUser(param, uid, deviceId, oldUserId, oldDeviceId);
        }

        @Override
        public void showMagicEmoji(boolean param, String uid, String deviceId) {
            FloatingService.pendingShowMagic = param;
            FloatingService.onShowMagicCmd(param, uid, deviceId);
        }

        @Override
        public void joinVoiceChannel(JSONObject jsonObject) {
            // Stored before the call so that initAgora can replay it if no voice manager exists
            // yet. A missing required field throws, and the request then stays stored.
            pendingVoiceJoin = jsonObject;
            try {
                onJoinVoiceChannel(jsonObject.getString("channelId"), jsonObject.getString("extraInfo"), jsonObject.getInt("userId"), jsonObject.getBoolean("requestAudio"),
                        jsonObject.optString("senderUserId", ""), jsonObject.optString("senderMobileId", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }

        @Override
        public void leaveVoiceChannel(String userId, String deviceId) {
            // Cleared so that a later initAgora does not rejoin the channel just left.
            pendingVoiceJoin = null;
            MFStarterService.leaveVoiceChannel(userId, deviceId);
        }

        @Override
        public void setMute(boolean param, String userId, String deviceId) {
            // Stored so that initAgora applies it to a voice manager created later.
            voiceMuted = param;
            setMuted(param, userId, deviceId);
        }

        @Override
        public void setTextSizeScale(float scale, String userId, String deviceId) {
            FloatingService.pendingTextSizeScale = scale;
            FloatingService.onSetTextSizeScale(scale, userId, deviceId);
        }

        @Override
        public void setDisplayType(int displayType, String userId, String deviceId) {
            FloatingService.onSetDisplayType(displayType, userId, deviceId);
        }
    }
    
    public static String getDeviceName() {
        return deviceName;
    }
    
    /**
     * With Wi-Fi enabled, this starts, in this order: the system key download (unless one is in
     * flight), the IM connection, system info, the emoji and interaction lists (skipped when
     * isDomyDevice), extra resources, and vendor options on partner box devices. Most requests run
     * on their own threads, so the order is only the order in which they start. Without Wi-Fi it
     * retries after three seconds through ServiceRefreshTask.
     */
    final void downloadKeysAndResources() {
        Logger.d(LOG_TAG, "downloadKeysAndResources");
        if(MfLinkUtils.isWifiEnabled()) {
            Logger.d(LOG_TAG, "network is available, download now");
            if(!downloadingSystemKey) {
                downloadSystemKey();
            }
            connectRongIM();
            loadSystemInfo();
            if(!MfLinkUtils.isDomyDevice()) {
                MagicEmojiManager.getInstance(this).fetchRemoteEmojiList();
            }
            if(!MfLinkUtils.isDomyDevice()) {
                InteractionManager.getInstance(this).requestRemoteList();
            }
            downloadExtraResource();
            if(MfLinkUtils.isPartnerBoxDevice()) {
                downloadVendorOptions();
            }
        } else {
            Logger.d(LOG_TAG, "network is not available, try again 3s later");
            new Timer().schedule(new ServiceRefreshTask(this), 3000L);
        }
    }
    
    /**
     * Does nothing when the IM client and the voice key both exist. On the first attempt, a saved
     * response that is younger than its "expire" seconds and parses successfully is used directly.
     * Otherwise a download starts on its own thread, and AppKeyDownloadCallback receives the saved
     * content for comparison.
     */
    final void downloadSystemKey() {
        if(RongIMClient.getInstance() != null && Globals.voiceAppKey != null && !Globals.voiceAppKey.isEmpty()) {
            Logger.i(LOG_TAG, "RongIMClient has been inited, quit downloadSystemKey");
            downloadingSystemKey = false;
            return;
        }
        
        downloadingSystemKey = true;
        
        if(prefs == null) {
            prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        }
        String appkeyContent = prefs.getString("systemKey", "");
        Logger.d(LOG_TAG, "saved system appkey: " + appkeyContent);
        
        if (systemKeyTryCount == 0) {
            long lastUpdateTime = prefs.getLong("systemKeyUpdateTime", 0L);
            long time = System.currentTimeMillis();

            if (!appkeyContent.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(appkeyContent);
                    // The default of 86400 seconds is one day. For example, an expire of 3600
                    // gives 3,600,000 ms, so a copy stored more than an hour ago triggers a
                    // download. Values above 2147483 seconds overflow the int product.
                    int expire = jsonObject.optInt("expire", 86400) * 1000;

                    // Expiry is checked first, so an expired copy is never parsed. The empty
                    // statement falls through to the download.
                    if ((time - lastUpdateTime > expire) || parseSystemKey(appkeyContent) < 0) {
                        ;
                    } else {
                        downloadingSystemKey = false;
                        Logger.d(LOG_TAG, "saved system appkey is valid");
                        return;
                    }
                } catch (JSONException e) {
                    Logger.i(LOG_TAG, "parse saved system appkey failed");
                }
            }
        }
        
        // Incremented before the request, so every retry skips the cache check above.
        systemKeyTryCount++;
        Logger.i(LOG_TAG, "try to download app key. try time:" + systemKeyTryCount);
        new Thread(new HttpRequestTask(Globals.systemKeyInfoUrl, new AppKeyDownloadCallback(this, appkeyContent), new HashMap<String, String>())).start();
    }
    
    /**
     * Sets the IM user id to the device unique id. Without a saved token it fetches one; with a
     * saved token it stores it and takes part in the connectToggle pairing with parseSystemKey.
     */
    private void connectRongIM() {
        String uniqueId = MfLinkUtils.getDeviceUniqueId(this);
        String tokenId = "";
        
        RongIMManager.getInstance().setUserId(uniqueId);
        
        SharedPreferences sp = getSharedPreferences("danmaku_info", MODE_PRIVATE);
        tokenId = sp.getString("uniqueIdtoken", "");
        Logger.d(LOG_TAG, "uniqueIdtoken:" + (tokenId.isEmpty() ? "empty" : "present"));
        Logger.d(LOG_TAG, "deviceId:" + uniqueId);

        if(tokenId.isEmpty()) {
            downloadToken(uniqueId);
        } else {
            RongIMManager.getInstance().setToken(tokenId);
            if(connectToggle) {
                RongIMManager.getInstance().connect(tokenId, (RongIMClient.ConnectCallback)null);
                connectToggle = false;
            } else {
                connectToggle = true;
            }
        }
    }
    
    /**
     * Same cache pattern as downloadSystemKey: on the first attempt, a saved response that has not
     * expired (default one day) and parses is applied; otherwise SystemInfoDownloadCallback
     * handles a fresh download. Unlike the key path, no in-flight flag guards it.
     */
    final void loadSystemInfo() {
        if(prefs == null) {
            prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        }
        String saved = prefs.getString("systemInfo", "");
        Logger.d(LOG_TAG, "saved system info: " + saved);
        
        if(systemInfoTryCount == 0) {
            long lastUpdateTime = prefs.getLong("systemInfoUpdateTime", 0L);
            long time = System.currentTimeMillis();

            if (!saved.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(saved);
                    int expire = jsonObject.optInt("expire", 86400) * 1000;

                    if ((time - lastUpdateTime > expire) || parseSystemInfo(saved) < 0) {
                        ;
                    } else {
                        Logger.d(LOG_TAG, "saved system info is valid");
                        return;
                    }
                } catch (JSONException e) {
                    Logger.i(LOG_TAG, "parse saved system info failed");
                }
            }
        }
        
        systemInfoTryCount++;
        Logger.i(LOG_TAG, "try to get system info. try time:" + systemInfoTryCount);
        new Thread(new HttpRequestTask(Globals.systemInfoUrl, new SystemInfoDownloadCallback(this, saved), new HashMap<String, String>())).start();
    }

    /**
     * Compares the downloaded starter apk with the installed version code. For example, with 120
     * installed, a file at 121 proceeds; a file at 120 or lower, or one whose archive info cannot
     * be read (taken as 0), is deleted. A newer file is installed at once on a separate thread
     * when Globals.debugEnabled is set. Otherwise it is offered through message 27 only when the
     * update_info preference updateNoOpenApp is true.
     */
    private void installUpdate() {

        String apkPath = getFilesDir().getPath() + "/" + Globals.starterApkName;

        File file = new File(apkPath);
        if (!file.exists()) {

            Logger.d(LOG_TAG, "installUpdateForStarter failed, apk not downloaded");

        } else {

            PackageManager pm = getPackageManager();
            int versionCode = 0;

            try {

                versionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;

            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
                versionCode = 0;

            }

            int fileVersion = 0;
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);

            if (info != null) {

                fileVersion = info.versionCode;

            }

            if ((fileVersion <= versionCode)) {

                // Don't need to update, delete the file
                file.delete();

            } else {

                // Install reciver automatically
                if (Globals.debugEnabled) {

                    // Made readable by all users before installing, because the file sits in the
                    // app's private files directory.
                    file.setReadable(true, false);
                    new InstallUpdateThread(this, apkPath).start();

                } else {

                    SharedPreferences preferences = getSharedPreferences("update_info", MODE_PRIVATE);
                    boolean updateNoOpenApp = preferences.getBoolean("updateNoOpenApp", false);

                    Logger.d(LOG_TAG, "updateNoOpenApp:" + updateNoOpenApp);

                    if (updateNoOpenApp) {

                        Message msg = mHandler.obtainMessage(27);
                        msg.obj = apkPath;
                        mHandler.sendMessage(msg);

                    }
                }
            }
        }
    }
    
    /**
     * ChangeChatRoomCallback receives the user and channel, so the join can continue once the
     * token arrives.
     */
    private void getTokenForInterface(String uniqueId, String userId, String channelId) {
        
        Logger.d(LOG_TAG, "get token for starting danmaku by interface");
        
        RongIMManager.getInstance().fetchToken(uniqueId, new ChangeChatRoomCallback(this, userId, channelId));
    }

    /**
     * Closes any previous channel, then wires a new callback and FlintDanmakuListener to the new
     * channel before open() is called. Starting twice therefore replaces the channel rather than
     * adding a second one.
     */
    public void startDanmaku() {
        if(danmakuChannel != null) {
            danmakuChannel.close();
            danmakuChannel = null;
        }

        danmakuChannel = new FlintContext("~mflinkdanmaku");
        danmakuListener = new DanmakuCallback();
        topicSubscriber = new FlintDanmakuListener(this, danmakuChannel, danmakuListener);
        danmakuChannel.open();

        LaunchStatsReporter.getInstance(this.getApplicationContext()).reportDanmakuStarted();
        FeedbackReporter.getInstance().reportAppStart();
    }

    public void stopDanmakuService() {

        stopDanmaku(0);

    }

    /**
     * Always closes the channel. FloatingService is also stopped, and message 21 posted, for mode
     * 2, or for mode 0 when FloatingService was not started by the interface. Any other mode only
     * closes the channel.
     */
    public void stopDanmaku(int mode) {

        if(danmakuChannel != null) {
            danmakuChannel.close();
            danmakuChannel = null; 
        }
        
        if (mode == 2 || (mode == 0 && !FloatingService.isStartedByInterface())) {

            stopFloatingService();
            mHandler.sendEmptyMessage(21);

        }
    }
    
    /**
     * Needs a voice manager, a non-empty channel id and a positive voiceId. The manager joins with
     * the negated id, e.g. 42 becomes -42. It then mutes local audio and the remote stream of 42.
     * The parameters are saved in danmaku_info for later restoration, and the joinChannel result
     * is returned even though the save and the reports happen regardless.
     */
    private boolean joinVoiceChannel(String channelId, String extraInfo, int voiceId, boolean requestAudio) {
        
        Logger.d(LOG_TAG, "joinVoiceChannel start");
        if(voiceManager == null) {
            Logger.d(LOG_TAG, "joinVoiceChannel failed! mAgoraSDKManager is null");
            return false;
        }
        
        if(channelId == null || channelId.isEmpty()) {
            Logger.d(LOG_TAG, "joinVoiceChannel failed! channelId is null or empty");
            return false;
        }
        
        if(voiceId <= 0) {
            Logger.d(LOG_TAG, "joinVoiceChannel failed! userId is not valid");
            return false;
        }
        
        voiceUserId = voiceId;
        boolean ret = voiceManager.joinChannel(channelId, extraInfo, -voiceId, requestAudio);
        voiceManager.muteLocalAudio(true);
        voiceManager.muteRemoteAudioStream(voiceUserId, true);
        
        SharedPreferences preferences = getSharedPreferences("danmaku_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("voiceChannelId", channelId);
        editor.putString("voiceExtraInfo", extraInfo);
        editor.putInt("voiceUserId", voiceId);
        editor.putBoolean("voiceRequestAudio", requestAudio);
        editor.commit();
        
        LaunchStatsReporter.getInstance(this.getApplicationContext()).sendVoiceChannelEvent(String.valueOf(voiceId), channelId);
        FeedbackReporter.getInstance().reportVoiceChannelJoined(String.valueOf(voiceId), channelId);
        
        Logger.d(LOG_TAG, "joinVoiceChannel end!");
        return ret;
    }
    
    /**
     * voiceUserId is reset even when there is no voice manager. The channel is left, and the saved
     * join cleared, only when getState(0) reports 1. It returns true even when there was nothing
     * to leave.
     */
    private boolean leaveVoiceChannelInternal() {
        Logger.d(LOG_TAG, "leaveVoiceChannel start");
        
        voiceUserId = 0;
        
        if(voiceManager == null) {
            Logger.d(LOG_TAG, "leaveVoiceChannel failed! mAgoraSDKManager is null");
            return false;
        }
        
        int state = voiceManager.getState(0);
        if(state == 1) { // online
            Logger.d(LOG_TAG, "leaveVoiceChannel, channel state is online");
            voiceManager.leaveChannel();
            
            SharedPreferences preferences = getSharedPreferences("danmaku_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("voiceChannelId", "");
            editor.putString("voiceExtraInfo", "");
            editor.putInt("voiceUserId", 0);
            editor.putBoolean("voiceRequestAudio", false);
            editor.commit();
            
            LaunchStatsReporter.getInstance(this.getApplicationContext()).reportVoiceLeft();
            FeedbackReporter.getInstance().reportVoiceChannelLeft();
        }
        
        Logger.d(LOG_TAG, "leaveVoiceChannel end");
        return true;
    }
    
    /**
     * Cancels the previous update dialog, so only one is ever on screen. Yes installs filePath
     * through InstallConfirmListener; No goes to ClearPendingListener.
     */
    final void showUpdateDialog(String filePath) {
        if(updateDialog != null) {
            updateDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification).setMessage(R.string.update_starter_components).setCancelable(true);
        builder.setPositiveButton(R.string.yes, new InstallConfirmListener(this, filePath));
        builder.setNegativeButton(R.string.no, new ClearPendingListener(this));

        updateDialog = builder.create();
        updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        updateDialog.show();
    }

    /**
     * The dialog is kept in stopDanmakuDialog so its listeners can refer to it.
     */
    final void showStopDanmakuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification).setMessage(R.string.stop_danmaku).setCancelable(true);
        builder.setPositiveButton(R.string.yes, new ConfirmDisconnectListener(this));
        builder.setNegativeButton(R.string.no, new DismissDialogListener(this));

        stopDanmakuDialog = builder.create();
        stopDanmakuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        stopDanmakuDialog.show();
    }

    /**
     * Clients start this service rather than bind to it, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    /**
     * Registers the receiver for boot (except when isDomyDevice), for the custom actions and for
     * connectivity and Wi-Fi changes. Initialises analytics once per process through
     * Globals.networkReady, resolves file paths, fills Globals from the manifest and decides
     * whether silent install is allowed. instance is published only after all singletons are
     * initialised, so static entry points do nothing until then.
     */
    @Override
    public void onCreate() {
        Logger.d(LOG_TAG, "MFLink server created");
        
        receiver = new MFReceiver();
        IntentFilter intentFilter = new IntentFilter();

        if (MfLinkUtils.isDomyDevice()) {

            Logger.d(LOG_TAG, "Don't add ACTION_BOOT for acmetv");

        } else {

            intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);

        }

        intentFilter.addAction("android.tv.dorvafen.mfstarter.action.CHECK_LAUNCHER");
        intentFilter.addAction("android.tv.dorvafen.mfstarter.action.CHECK_NATIVEPLAYER");
        intentFilter.addAction("android.tv.dorvafen.mfstarter.action.RESTART_LINKSERVER");
        intentFilter.addAction("android.tv.dorvafen.mfstarter.action.SET_VOLUME");
        intentFilter.addAction("tv.dorvafen.mfstarter.action.START_DANMAKU");
        intentFilter.addAction("tv.dorvafen.mfstarter.action.STOP_DANMAKU");
        intentFilter.addAction("tv.dorvafen.mfstarter.action.START_SERVICE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(receiver, intentFilter);

        if(!Globals.networkReady) {
            Logger.d(LOG_TAG, "init leancloud in MFStarterService");
            AVOSCloud.initialize(this.getApplicationContext(),"YOUR_LEANCLOUD_APP_ID","YOUR_LEANCLOUD_APP_KEY");
            Globals.networkReady = true;
        }
        AVAnalytics.enableCrashReport(this, true);
        
        // killCastDaemon calls made before this line see an empty primary pid path.
        pidFilePath = getFilesDir().getPath() + "/" + Globals.linkServerPidName;
        apkPath = getFilesDir().getPath() + "/" + Globals.starterApkName;
        linkLauncherApkPath = getFilesDir().getPath() + "/" + Globals.linkLauncherApkName;
        nativePlayerApkPath = getFilesDir().getPath() + "/" + Globals.nativePlayerApkName;
        notificationImagePath = getCacheDir() + "/note_image_cache";
        Context context = Globals.getContext();
        // Fills the global context from this service only when nobody has set it yet; an existing
        // context is kept.
        if(context == null) {
        	context = this.getApplicationContext();
        	if(context != null) {
        		Globals.setContext(context);
        	}
        }
        
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Globals.clientType = applicationInfo.metaData.getString("clienttype");
            Globals.channel = applicationInfo.metaData.getString("leancloud");
            Globals.subChannel = applicationInfo.metaData.getString("subchannel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } 

        Globals.VERSION_CODE = MfLinkUtils.getVersionCode();
        Globals.VERSION_NAME = MfLinkUtils.getVersionName();
        
        SharedPreferences update_info = getSharedPreferences("update_info", MODE_PRIVATE);
        updateSilent = update_info.getBoolean("updateSilent", false);
        // On the listed device families, a system app with updateSilent set is enough; elsewhere
        // root permission is required too. The result goes into Globals.debugEnabled, which
        // installUpdate reads.
        if(MfLinkUtils.isXiaofeiDevice() || MfLinkUtils.isPartnerBoxDevice() || MfLinkUtils.isCloudTvDevice() || MfLinkUtils.isPanelDevice() || MfLinkUtils.isBoePposDevice()) {
            if(PackageUtils.isSystemApplication(getApplicationContext()) && updateSilent) {
                Logger.d(LOG_TAG, "change Globals.INSTALL_SILENT to true");
                Globals.debugEnabled = true;
            }
        } else {
            if(PackageUtils.isSystemApplication(getApplicationContext()) && ShellUtils.checkRootPermission() && updateSilent) {
                Logger.d(LOG_TAG, "change Globals.INSTALL_SILENT to true");
                Globals.debugEnabled = true;
            } 
        }

        AVAnalytics.trackAppOpened(new Intent(context, MFStarterService.class));
        
        // Explicit broadcast to another package's receiver, sent once each time the service is
        // created.
        Intent i = new Intent("mflink.action.stop_launcher_service");
        i.setClassName("tv.dorvafen.mflinklauncher.shell", "tv.dorvafen.mflinklauncher.shell.fling.FlingReceiver");
        sendBroadcast(i);
        
        MagicEmojiManager.getInstance(this);
        InteractionManager.getInstance(this);
        
        DanmakuImageManager.getInstance(this);
        ReceiverAppManager.getInstance(this);
        
        if(MfLinkUtils.isBarDevice()) {
            ConnectedUsersManager.getInstance(this);
        }
        
        SensitiveWordManager.getInstance().loadWordsFromFile();
        LiveChannelList.getInstance().initChannels();
        
        // Published only after setup is complete.
        instance = this;
        
        // The web socket server starts only when isDomyDevice is true; the channel server always
        // starts.
        if(MfLinkUtils.isDomyDevice()) {
            MyWebSocketServer.start();
        }
        MFLinkChannelServer.startServer();
    }

    /**
     * Clears the instance, removes the overlay, unregisters the receiver, closes the danmaku
     * channel and then stops the worker thread.
     */
    @Override
    public void onDestroy() {
        Logger.w(LOG_TAG, "onDestroy() Stopping server");
        // Cleared first, so static callers running at the same time see no instance while teardown
        // proceeds.
        instance = null;
        
        if(floatView != null) {
            // windowManager is set together with floatView in createFloatView, so a non-null
            // floatView implies a usable windowManager.
            windowManager.removeView(floatView);
            floatView = null;
            floatViewCreated = false;
        }
        
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if(danmakuChannel != null) {
            danmakuChannel.close();
            danmakuChannel = null;
        }

        InterfaceUtils.setMFStarterService(null);
        
        if (Globals.maxStartCount >= 1) {
        }
        
        // Put the stopping flag up so the loop doesn't continue.
        serverStopping = true;
        if (serverThread == null) {
            Logger.w(LOG_TAG, "Stopping with null serverThread");
        } else {

            if (Globals.verboseLogging) {
                // The client socket is disposed only when Globals.verboseLogging is set.
                this.disposeClientSocket();
            }

            //this will interrupt the loop's sleep
            serverThread.interrupt();
            try {
                // Waits at most ten seconds. The thread reference is dropped either way, so a
                // later onStart may start a new worker while the old one is still finishing.
                serverThread.join(10000L);
            } catch (InterruptedException e) {}
            if (serverThread.isAlive()) {
                Logger.w(LOG_TAG, "Server thread failed to exit! force to NULL");
                serverThread = null;
            } else {
                Logger.w(LOG_TAG, "serverThread joined ok");
                serverThread = null;
            }
            
            // Timer, Wi-Fi lock and notification cleanup happen only in this branch. run()
            // performs the same releases itself when its loop ends.
            stopUpdateTimer();
            
     
            if (wifiLock != null) {
                wifiLock.release(); 
                wifiLock = null;
            }
            cancelNotification();
            
            sendUpdateUiBroadcast();
            Logger.w(LOG_TAG, "MFStarterService.onDestroy() finished");
        }
    }

    /**
     * Handles the start Intent's extras, then starts a worker thread if none exists and creates
     * the overlay once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.d(LOG_TAG, "MFLink server onStart");
        
        MFReceiver.setStarterService(this);
        
        InterfaceUtils.setMFStarterService(this);
        
        if(intent != null) {
            // The extras are checked in this order, and only the first one present is acted on.
            if(intent.hasExtra("startFlintDanmaku")) {
                Logger.i(LOG_TAG, "intent has extra startFlintDanmaku");
                startDanmaku();
            } else if(intent.hasExtra("notifyStopDanmaku")) {
                Logger.i(LOG_TAG, "intent has extra notifyStopDanmaku");
                if(FloatingService.isServiceRunning()) {
                    mHandler.sendEmptyMessage(20);
                }
            }
            else if(intent.hasExtra("startFloatingService")) {
                if (MfLinkUtils.isDomyDevice()) {

                    Log.d(LOG_TAG, "try to recover FloatingService, not start service for acmetv");

                } else if(Globals.rongAppKey != null && !Globals.rongAppKey.isEmpty()) {

                    // With the IM key known, FloatingService is recovered now; otherwise
                    // pendingRecover hands the recovery to parseSystemKey.
                    Log.d(LOG_TAG, "try to recover FloatingService");

                    Intent serviceIntent = new Intent(this, FloatingService.class);
                    serviceIntent.putExtra("recover", true);
                    startService(serviceIntent);

                } else {

                    pendingRecover = true;

                }
            }
        }
        
        // Both flags are reset before a worker starts, so a stop or restart request left over from
        // before does not end the new loop at once.
        serverStopping = false;
        shouldRestart = false; 

        // wait up to two seconds for a previous server thread to go away
        int retryTimes = 2;
        // If a thread is still set, it sleeps one second, retries, sleeps again and on the third
        // check returns. That early return also skips registering the push listener and creating
        // the overlay.
        while(serverThread != null){
            if (retryTimes <= 0) {
                Logger.i(LOG_TAG, "Server thread already exists");
                return;
            }else {
                retryTimes--;
            }
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { 
                e.printStackTrace();
                Logger.i(LOG_TAG, "Thread.sleep error, server thread already exists");
                return;
            }
        }
        
        // Registered before the worker starts, and only when a new worker is actually being
        // created.
        CustomPushMessageHandler.getInstance().registerListener();
        
        Logger.d(LOG_TAG, "Creating server thread");
        serverThread = new Thread(this);
        serverThread.start();
        
        // Only one overlay per service object; onDestroy resets the flag after removing it.
        if(!floatViewCreated) {
            createFloatView();
        }
    }
    /**
     * The default implementation calls onStart, so all start handling lives there. The flags
     * argument is replaced with START_STICKY before being forwarded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
    
    /**
     * Worker body: one-time setup that waits for a network, then the supervision loop, then
     * release of the locks and the notification.
     */
    @Override
    public void run() {
        Logger.i(LOG_TAG, "MFStarter is running, Version code = " + MfLinkUtils.getVersionCode() + " name = " + MfLinkUtils.getVersionName());
        Logger.i(LOG_TAG, "Server thread is running");

        if (!loadSettings()) {
            Logger.e(LOG_TAG, "Load settings failed!");
            stopServiceCleanup();
            return;
        }

        // Done before the network wait, because installing a file already on disk needs no
        // connection.
        installUpdate();

        Logger.i(LOG_TAG, "check if network is available, start");
        NetworkInfo networkInfo = null;
        // Polls every two seconds. An interrupt, for example from onDestroy, returns at once and
        // skips all of the cleanup at the end of run().
        while(true) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isAvailable()) {
                Logger.i(LOG_TAG, String.format("network is available, type:%s", networkInfo.getTypeName()));
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        
        // Runs before the downloads. It also sets upgradeOn, which is read just below.
        loadDispatchDomains();

        FeedbackReporter.getInstance().reportDeviceInfo();
        FeedbackReporter.getInstance().reportNetworkInfo();
        FeedbackReporter.getInstance().reportBootstrap();
        Logger.i(LOG_TAG, "check if network is available, done");

        if (Globals.maxStartCount >= 1) {
        }

        downloadKeysAndResources();
        // Update checks run only when dispatch turned them on and isDomyDevice is false.
        // startUpdateTimer then repeats them daily.
        if(!MfLinkUtils.isDomyDevice() && upgradeOn == 1) {
            updateComponents();
            startUpdateTimer();
        }

        if(wifiLockRequested) {
            acquireWifiLock();
        }

        if(MfLinkUtils.isDomyDevice()) {
            Logger.d(LOG_TAG, "Don't takeWakeLock for acmetv");
        } else {
            acquireWakeLock();
        }

        Logger.i(LOG_TAG, "MFLink server ready");
        showNotification();
        
        // Each pass either starts the link server and pauses one second, or idles one second
        // (verboseLogging) or ten seconds, refreshing the UI when MainActivity is on top. An
        // interrupt only ends the current sleep; the loop condition decides whether to continue.
        while (!serverStopping) {
            // Restart request: force-kill the recorded daemons and mark the server stopped, so the
            // check below starts it again in this same pass.
            if (shouldRestart) {
                Logger.d(LOG_TAG, "should start over.");
                shouldRestart = false;
                killCastDaemon(true);
                linkServerStopped = true;
            }
            try {
                if (shouldStartLinkServer()) {
                    try {
                        startLinkServer();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed start ends the loop after the one-second pause that follows.
                        serverStopping = true;
                    }
                    Thread.sleep(1000);
                } else {
                    if (Globals.verboseLogging) {
                        Thread.sleep(1000);
                    } else {
                        if(isMainActivityForeground()) {
                            sendUpdateUiBroadcast();
                        }
                        Thread.sleep(10000);
                    }
                }
            } catch (InterruptedException e) {
                Logger.w(LOG_TAG, "Thread interrupted");
            }
        }

        // Recorded daemons are killed on exit only with Globals.verboseLogging.
        if (Globals.verboseLogging) {
            killDaemonOnExit();
        }
        // Reset here so the flag does not linger for a later worker; onStart resets it as well.
        serverStopping = false;

        stopUpdateTimer();
        
        Logger.w(LOG_TAG, "Exiting cleanly, returning from run()");
        cancelNotification();
        releaseWakeLock();

        releaseWifiLock();
    }
  

    /**
     * Static entry point for switching chat rooms. The first argument goes into the static
     * chatRoomId and, when the second is null, is looked up in LiveChannelList. If the resolved id
     * equals FloatingService's current room, it only resubscribes and reports -17 with a
     * successful join result. Without an instance it reports -1 and failure. Otherwise it joins
     * directly or fetches a token first.
     */
    public static void onChangeChatRoom(String eventId, String chatRoomId, String userId) {
        Logger.d(LOG_TAG, "onChangeChatRoomCmd, channelId:" + eventId);
        
        MFStarterService.chatRoomId = eventId;
        
        if(chatRoomId == null) {
            chatRoomId = LiveChannelList.getInstance().getChatRoomId(eventId);
        }
        
        if(chatRoomId == null || chatRoomId.isEmpty()) {
            Logger.d(LOG_TAG, "onChangeChatRoomCmd, chatRoomId is null or empty!");
        }
        
        Logger.d(LOG_TAG, "onChangeChatRoomCmd, chatRoomId:" + chatRoomId);

        String currentChatroomId = FloatingService.getChatRoomId();
        
        Logger.d(LOG_TAG, "currentChatroomId:" + currentChatroomId);

        // Only a non-empty id can match, so an empty or unresolved id always falls through to the
        // join path.
        if(chatRoomId != null && !chatRoomId.isEmpty() && chatRoomId.equals(currentChatroomId)) {
            Logger.d(LOG_TAG, "chatroom id not change, skip");
            MFStarterService.subscribeAll();
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -17);
            JoinChannelMessageHandler.sendJoinChannelResult(true);
            return;
        }
        
        if(instance != null) {
            String uniqueId = MfLinkUtils.getDeviceUniqueId(instance);
            Logger.d(LOG_TAG, "uniqueId:" + uniqueId);
            String access_token = RongIMManager.getInstance().getToken();
            Logger.d(LOG_TAG, "uniqueIdtoken:" + (access_token == null || access_token.isEmpty() ? "empty" : "present"));
            
            // A missing or blank userId is replaced by the device unique id.
            if(userId == null || userId.trim().isEmpty()) {
                userId = uniqueId;
            }            

            // Without a cached IM token, the join continues asynchronously through
            // ChangeChatRoomCallback; otherwise the join message is sent right away.
            if(access_token == null || access_token.isEmpty()) {
                instance.getTokenForInterface(uniqueId, userId, chatRoomId);
            } else {
                instance.sendJoinChatRoomCmd(userId, access_token, chatRoomId);
            }
        } else {
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -1);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
        }
        
        subscribeAll();
    }

    /**
     * eventId is the chat room id parsed as an int, or -1 when the id is empty or not numeric. For
     * example, "1234" gives 1234 and the tag "event_watching_TV_1234"; "abc" gives -1 and the tag
     * "event_watching_TV_abc".
     */
    final void sendJoinChatRoomCmd(String userId, String access_token, String chatRoomId) {
        int eventId = -1;
        try {
            if(!chatRoomId.isEmpty()) {
                eventId = Integer.parseInt(chatRoomId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        String tag = "";
        if(!chatRoomId.isEmpty()) {
            tag = "event_watching_TV_" + chatRoomId;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", 0);
            jsonObject.put("token", access_token);
            jsonObject.put("userId", userId);
            jsonObject.put("mobileDeviceId", "");
            jsonObject.put("eventId", eventId);
            jsonObject.put("chatRoomId", chatRoomId);
            jsonObject.put("pushTag", tag);
            
            String inateChannel = MFLinkCmdHandler.getInstance().getChannel();
            // isInterface is true only when MFLinkCmdHandler reports exactly the channel literal
            // compared here.
            if(inateChannel != null && inateChannel.equals("domy")) {
                jsonObject.put("isInterface", true);
            } else {
                jsonObject.put("isInterface", false);
            }
            
            // Message 1 carries the same fields as a danmaku start from the channel, so both ways
            // of joining pass through the same handler path.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = jsonObject;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -2);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
        }
    }

    /**
     * Posts message 24 with the note. A null note, or a missing instance, is ignored with a log
     * line.
     */
    public static void showNotificationFromJson(JSONObject note) {
        if(instance == null) {
            Logger.i(LOG_TAG, "show notification failed, gMFStarterService is null");
            return;
        }

        if(note == null) {
            Logger.i(LOG_TAG, "show notification with null");
            return;
        }

        Message msg = new Message();
        msg.what = 24;
        msg.obj = note;
        instance.mHandler.sendMessage(msg);
    }
    
    /**
     * The first run is 24 hours after the call and repeats every 24 hours (86,400,000 ms), because
     * run() has already done the initial check itself. The null guard keeps a second call from
     * creating another timer.
     */
    private void startUpdateTimer() {
        if(updateTimer == null && updateTimerTask == null) {
            updateTimer = new Timer();
            updateTimerTask = new NetworkUpdateTask();
            
            updateTimer.schedule(updateTimerTask, 86400000L, 86400000L);
        }
        Logger.d(LOG_TAG, "mDownloadAndInstallUpdateTimer is started");
    }
    
    /**
     * Cancels both the task and the timer and nulls them, so calling it again does nothing and
     * startUpdateTimer can create a fresh pair.
     */
    private void stopUpdateTimer() {
        if(updateTimerTask != null) {
            updateTimerTask.cancel();
            updateTimerTask = null;
        }
        
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        
        Logger.d(LOG_TAG, "mDownloadAndInstallUpdateTimer is stopped");
    }
    
    /**
     * Applies the saved dispatch block while it is younger than its "expire" seconds; otherwise it
     * fetches a new one. The default expire here is 0, so a block without expire is refetched as
     * soon as any time has passed. For example, expire 600 and a copy stored five minutes ago is
     * applied. A parse failure also refetches.
     */
    private void loadDispatchDomains() {
        prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        String saved = prefs.getString("dispatch", "");
        Logger.d(LOG_TAG, "saved dispatch domains: " + saved);
        
        long lastUpdateTime = prefs.getLong("dispatchUpdateTime", 0L);
        long time = System.currentTimeMillis();
        if(saved.isEmpty()) {
            fetchDispatchDomains();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(saved);
                int expire = jsonObject.optInt("expire", 0) * 1000;
                
                if(time - lastUpdateTime > expire) {
                    Logger.d(LOG_TAG, "dispatch domains is expired");
                    fetchDispatchDomains();
                } else {
                    applyDispatchDomains(jsonObject);
                }
            } catch (JSONException e) {
                Logger.i(LOG_TAG, "parse dispatch domains failed");
                fetchDispatchDomains();
            }
        }
    }

    /**
     * Always returns an empty string, so the machinetype values sent by the vendor option requests
     * are empty.
     */
    private String getMachineType() {
        return "";
    }
    
    /**
     * Synchronous GET on the calling thread. The timestamp query parameter makes every url unique.
     * It uses the block for the current VERSION_NAME, or else "default"; if neither exists,
     * getJSONObject throws, the catch keeps the current domains, and nothing is saved. A block is
     * saved only after it has been applied.
     */
    private void fetchDispatchDomains() {
        String dispatchUrl = "https://domainfile.example/" + Globals.channel + "_" + Globals.subChannel + "_" + Globals.clientType + "?_=" + System.currentTimeMillis();
        Logger.d(LOG_TAG, "dispatch url: " + dispatchUrl);
        String result = HttpRequestTask.httpGet(dispatchUrl);
        Logger.d(LOG_TAG, "dispatch result: " + result);
        String versionName = Globals.VERSION_NAME;
        
        try {
            JSONObject jsonObject = new JSONObject(result);
            jsonObject = jsonObject.has(versionName) ? jsonObject.getJSONObject(versionName) : jsonObject.getJSONObject("default");
            if(jsonObject == null) {
                Logger.i(LOG_TAG, "dispatch result with incorrect format. use default domains");
            } else {
                String message = jsonObject.toString();
                if(applyDispatchDomains(jsonObject)) {
                    prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dispatch", message);
                    editor.putLong("dispatchUpdateTime", System.currentTimeMillis());
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            Logger.i(LOG_TAG, "parse dispatch result failed. use default domains");
        }
    }
    
    /**
     * Returns false only for a null object. An empty domain string keeps the current Globals
     * value, while the qrcode, qrcode_url and pushChannelCount fields are always overwritten,
     * falling back to 0, "" and 37 when absent. The upgrade object sets upgradeOn and the update
     * path. Globals.resetUrls is called after all the assignments.
     */
    private boolean applyDispatchDomains(JSONObject jsonObject) {
        boolean ret = false;
        if(jsonObject == null) {
            Logger.i(LOG_TAG, "parse dispatch result failed with null. use default domains");
        } else {
            String updateDomain = jsonObject.optString("UPDATE_DOMAIN", "");
            String appDomain = jsonObject.optString("APP_DOMAIN", "");
            String apiDomain = jsonObject.optString("API_DOMAIN", "");
            String api2Domain = jsonObject.optString("API2_DOMAIN", "");
            Globals.pingCount = jsonObject.optInt("qrcode", 0);
            Globals.pendingUrl = jsonObject.optString("qrcode_url", "");
            Globals.protocolVersion = jsonObject.optInt("pushChannelCount", 37);
            CustomPushMessageHandler.getInstance().initChatRoomId(Globals.protocolVersion);
            
            //{"upgrade":{"on":0,"url":""}}
            JSONObject object = jsonObject.optJSONObject("upgrade");
            if(object != null) {
                upgradeOn = object.optInt("on", 0);
                Globals.updateServerPath = object.optString("url", "");
            }
            
            if(!updateDomain.isEmpty()) {
                Globals.updateServerUrl = updateDomain;
            }
            
            if(!appDomain.isEmpty()) {
                Globals.appServerUrl = appDomain;
            }
  
            if(!apiDomain.isEmpty()) {
                Globals.apiServerUrl = apiDomain;
            }
            
            if(!api2Domain.isEmpty()) {
                Globals.api2ServerUrl = api2Domain;
            }
            
            Globals.resetUrls();
            
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Appends the query parameters to Globals.partnerOptionsUrl, with the version code formatted
     * as a decimal, and runs the request on its own thread; VendorOptionsListener handles the
     * reply. Only downloadKeysAndResources calls it, and only on partner box devices.
     */
    private void downloadVendorOptions()
    {
        Logger.d(LOG_TAG, "download globex options");
        
        String url;
        String pn = "";
        Context context = Globals.getContext();
        if(context != null) {
            pn = context.getPackageName();
        }
        String machineType = getMachineType();
        
        url = String.format(Globals.partnerOptionsUrl + "package=%s&vercode=%d&vername=%s&channel=%s&subchannel=%s&type=%s&machinetype=%s",
                pn, MfLinkUtils.getVersionCode(), MfLinkUtils.getVersionName(), Globals.channel, Globals.subChannel,
                Globals.clientType, machineType);
        
        Logger.d(LOG_TAG, "globex options URL is " + url);
        HttpRequestTask htr = new HttpRequestTask(url, new VendorOptionsListener(this), null);
        new Thread(htr).start();
    }
    
    /**
     * Builds the url from channel, subchannel and client type plus a timestamp that makes it
     * unique, then runs it on its own thread with BootVideoOptionsCallback, which receives the
     * machine type.
     */
    final void downloadVendorOptionsFromQiniu()
    {
        String machineType = getMachineType();
        String url = "http://conf.example/globexopts_" + Globals.channel + "_" +
                Globals.subChannel + "_" + Globals.clientType + "?_="  + System.currentTimeMillis();
        
        Logger.d(LOG_TAG, "globex options qiniu url: " + url);
        HttpRequestTask htr = new HttpRequestTask(url, new BootVideoOptionsCallback(this, machineType), null);
        new Thread(htr).start();
    }
    
    /**
     * Same cache pattern as downloadSystemKey: on the first attempt, a saved copy that has not
     * expired (default one day) and parses is applied. Otherwise it downloads with package and
     * version parameters, and ExtraResourceListener receives the saved copy.
     */
    final void downloadExtraResource(){
        if(prefs == null) {
            prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        }
        String saved = prefs.getString("extraResource", "");
        Logger.d(LOG_TAG, "saved extra resource: " + saved);
        
        if(extraResourceTryCount == 0) {
            long lastUpdateTime = prefs.getLong("extraResourceUpdateTime", 0L);
            long time = System.currentTimeMillis();
    
            if (!saved.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(saved);
                    int expire = jsonObject.optInt("expire", 86400) * 1000;

                    if ((time - lastUpdateTime > expire) || parseExtraResource(saved) < 0) {
                        ;
                    } else {
                        Logger.d(LOG_TAG, "saved extra resource is valid");
                        return;
                    }
                } catch (JSONException e) {
                    Logger.i(LOG_TAG, "parse saved extra resource failed");
                }
            }
        }
        
        extraResourceTryCount++;
        Logger.i(LOG_TAG, "try to download extra resource. try time:" + extraResourceTryCount);
        
        String url;
        String pn = "";
        Context context = Globals.getContext();
        if(context != null) {
            pn = context.getPackageName();
        }
        url = String.format(Globals.extraResourceUrl + "package=%s&vercode=%d&vername=%s&channel=%s&subchannel=%s&type=%s",
                pn, MfLinkUtils.getVersionCode(), MfLinkUtils.getVersionName(), Globals.channel, Globals.subChannel,
                Globals.clientType);
        Logger.d(LOG_TAG, "extra resource URL is " + url);
        HttpRequestTask htr = new HttpRequestTask(url, new ExtraResourceListener(this, saved), null); 
        new Thread(htr).start();
    }

    /**
     * Each of receiverApps, liveChannels and sensitiveWords is optional and applied only when
     * present, so a valid object with none of them still returns 0. Returns -1 for empty input and
     * -2 for malformed JSON.
     */
    final int parseExtraResource(String result){
        int ret = 0;
        JSONObject tempObject = null;
        JSONObject receiverAppsObject = null;
        JSONObject liveChannelsObject = null;
        JSONObject sensitiveWordsObject = null;

        if(result == null || result.isEmpty()) {
            ret = -1;
            Logger.w(LOG_TAG, "get extra resource failed");
        } else {
            try {
                tempObject = new JSONObject(result);
                receiverAppsObject = tempObject.optJSONObject("receiverApps");
                liveChannelsObject = tempObject.optJSONObject("liveChannels");
                sensitiveWordsObject = tempObject.optJSONObject("sensitiveWords");
                if(receiverAppsObject != null) {
                    ReceiverAppManager.getInstance(Globals.getContext()).updateFromJson(receiverAppsObject);
                }
                if(liveChannelsObject != null) {
                    LiveChannelList.getInstance().updateChannels(liveChannelsObject);
                }
                if(sensitiveWordsObject != null) {
                    SensitiveWordManager.getInstance().updateWords(sensitiveWordsObject);
                }
            } catch (JSONException e) {
                ret = -2;
                Logger.i(LOG_TAG, "parse extra resource failed");
            }
        }
        return ret;
    }

    /**
     * With a voice key, creates the voice manager, replays and clears any pending join, and
     * reapplies the last mute state, in that order. Without a key it drops the manager and
     * triggers a key download; the key path posts message 29 once the key is decrypted.
     */
    final void initAgora() {
        
        if (Globals.voiceAppKey != null && !Globals.voiceAppKey.isEmpty()) {
            MFStarterApplication application = (MFStarterApplication)this.getApplication();
            AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
            voiceManager = new AgoraVoiceManager(application,
                    audioManager);
            voiceManager.createEngine(Globals.voiceAppKey);
            
            if(pendingVoiceJoin != null) {
                try {
                    joinVoiceChannel(pendingVoiceJoin.getString("channelId"), pendingVoiceJoin.getString("extraInfo"), pendingVoiceJoin.getInt("userId"), pendingVoiceJoin.getBoolean("requestAudio"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pendingVoiceJoin = null;
            }
            
            setVoiceMuted(MFStarterService.voiceMuted);
        } else {
            Logger.i(LOG_TAG, "init agora failed! agora app key is empty");
            voiceManager = null;
            tryDownloadSystemKey();
        }
    }
    
    /**
     * True only when the top activity's class name exactly matches MainActivity; a null name
     * counts as false.
     */
    private boolean isMainActivityForeground() {
        String topActivityName = MfLinkUtils.getTopActivityName(this);
        if(topActivityName != null && topActivityName.equals("tv.dorvafen.mfstarter.activity.MainActivity")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Needs Wi-Fi enabled. Without it, the call is retried three seconds later through
     * ServiceUpdateTask. A NameNotFoundException from reporting is only printed.
     */
    final void updateComponents() {
        Logger.d(LOG_TAG, "updateComponents");
        if(MfLinkUtils.isWifiEnabled()) {
            Logger.d(LOG_TAG, "network is available, update now");
            try {
                reportComponentInfo();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(LOG_TAG, "network is not available, try again 3s later");
            Timer timer = new Timer();
            timer.schedule(new ServiceUpdateTask(this), 3000L);
        }
    }

    /**
     * Fills UpdateChecker with manifest channel data, device facts and the version of any apk
     * already downloaded (0 and "" when none can be read), then starts the check.
     */
    private void reportComponentInfo() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        
        String client = applicationInfo.metaData.getString("clienttype");
        String channel = applicationInfo.metaData.getString("leancloud");
        String sch = applicationInfo.metaData.getString("subchannel");
        
        UpdateChecker.getInstance().setContext(Globals.getContext());
        
        UpdateChecker.getInstance().setType(client);
        UpdateChecker.getInstance().setChannel(channel);
        UpdateChecker.getInstance().setSubChannel(sch);
        UpdateChecker.getInstance().setVersionCode(MfLinkUtils.getVersionCode());
        UpdateChecker.getInstance().setVersionName(MfLinkUtils.getVersionName());
        
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if(packageInfo != null) {
            UpdateChecker.getInstance().setLocalVersionCode(packageInfo.versionCode);
            UpdateChecker.getInstance().setLocalVersionName(packageInfo.versionName);
        } else {
            UpdateChecker.getInstance().setLocalVersionCode(0);
            UpdateChecker.getInstance().setLocalVersionName("");
        }
        
        UpdateChecker.getInstance().setDeviceName(deviceName);
        UpdateChecker.getInstance().setDeviceModel(android.os.Build.MODEL);
        UpdateChecker.getInstance().setAndroidVersion(Build.VERSION.RELEASE);
        UpdateChecker.getInstance().setPixels(getScreenSize());
        UpdateChecker.getInstance().setDensityDpi(getDensityDpi());
        UpdateChecker.getInstance().setDeviceUniqueId(MfLinkUtils.getDeviceUniqueId(Globals.getContext()));
        UpdateChecker.getInstance().setStarterVersion(MfLinkUtils.getVersionName());
        
        // Downloads go to a temporary file in the cache directory and end at apkPath, which
        // installUpdate checks on the next run or daily task.
        File tmpFile = new File(this.getCacheDir(), "/MFStarter_auto.apk");
        UpdateChecker.getInstance().setTmpApkPath(tmpFile.getAbsolutePath());
        UpdateChecker.getInstance().setDestApkPath(apkPath);
        
        UpdateChecker.getInstance().checkUpdate();
    }
    
    /**
     * Adds a full-screen system-alert overlay that takes neither focus nor touches, so apps
     * underneath stay usable. It then caches the note views that NotificationTask fills.
     * floatViewCreated is set first so that onStart cannot add it twice.
     */
    private void createFloatView(){
        Logger.i(LOG_TAG, "create float view");
         
        floatViewCreated = true;
        floatLayoutParams = new WindowManager.LayoutParams();

        windowManager = (WindowManager) getApplication().getSystemService(Service.WINDOW_SERVICE);
        floatLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        floatLayoutParams.format = 1;
        /*
        FLAG_NOT_TOUCH_MODAL：不阻塞事件传递到后面的窗口
        FLAG_NOT_FOCUSABLE：不获取焦点
        FLAG_NOT_TOUCHABLE：不传递触屏事件
         */
        floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 调整悬浮窗口至左上角
        // 以屏幕左上角为原点，设置x、y初始值
        floatLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        floatLayoutParams.x = 0;
        floatLayoutParams.y = 0;
        
        // Set the window size
        floatLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        floatLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        floatView = (RelativeLayout)LayoutInflater.from(getApplication()).inflate(R.layout.notification_activity, null);
        windowManager.addView(floatView, floatLayoutParams);
        
        notificationLayout = (RelativeLayout)floatView.findViewById(R.id.notification_layout_1);
        notificationText = (TextView)floatView.findViewById(R.id.notification_text_view_1);
        notificationImage = (ImageView)floatView.findViewById(R.id.notification_image_view_1);
    }

    /**
     * Updates the in-memory name and saves it, so a later loadSettings keeps it instead of
     * generating a new one.
     */
    private void setDeviceFriendName(String deviceFriendName){
        deviceName = deviceFriendName;
        if(prefs==null){
            prefs = getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
        }
        // save friendly name as a preference, so it can persist.
        prefs.edit().putString("DeviceFriendName", deviceFriendName).commit();
    }

    /**
     * Returns false without a running instance, in which case nothing is saved.
     */
    public static boolean setDeviceName(String friendName){
        if (instance == null){
            return false;
        }
        instance.setDeviceFriendName(friendName);
        return true;
    }

    /**
     * Stops this service through the application context, then releases the locks, cancels the
     * notification and broadcasts a UI refresh.
     */
    public void stopServiceCleanup(){
        Context screenContext = getApplicationContext();
        Intent screenService = new Intent(screenContext, MFStarterService.class);
        screenContext.stopService(screenService);
        releaseWifiLock();
        releaseWakeLock();
        cancelNotification();
        sendUpdateUiBroadcast();
    }

    /**
     * Broadcast after notification setup, during cleanup, and from the run() loop while
     * MainActivity is on top.
     */
    private void sendUpdateUiBroadcast() {
        sendBroadcast(new Intent("MF_UPDATE_UI_ACTION"));
    }
}
