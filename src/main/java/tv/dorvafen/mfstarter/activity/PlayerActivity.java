/*
 * Full-screen cast receiver that plays video, music or pictures pushed by remote senders and
 * reports playback state back to them. The static entry points such as loadMedia and seekMedia
 * record a request id on playerController and then call the static VideoBridge, which turns most
 * commands into numbered messages for the handler; picture loads instead go through a small
 * download queue backed by a file cache. The volume, speed, progress, key-repeat and auto-seek
 * timers each pair a Timer with a TimerTask, and those tasks post messages back to the handler. A
 * DlnaReporter thread sends a state snapshot every second, and a VolumeObserver mirrors system
 * volume changes into the volume and muted fields that VideoBridge and syncVolume also write.
 */
package tv.dorvafen.mfstarter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.media.DlnaRenderer;
import tv.dorvafen.flint.media.FlintMediaPlayerBase;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.dlna.DlnaWebSocketClient;
import tv.dorvafen.mfstarter.message.messagebuilder.MediaStatusMessageBuilder;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.service.FloatingService;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

/**
 * 投屏播放Activity.
 */
public class PlayerActivity extends Activity {

    /**
     * Application context captured in onCreate; onResume sends its broadcast through it, so it
     * must be set before the first onResume.
     */
    protected static Context mContext;

    /**
     * Static so the static entry points can reach the live bridge; it is assigned in onCreate and
     * set to null in onDestroy, and every static entry point returns a failure value while it is
     * null. As an inner-class instance it also holds a reference to the activity that created it.
     */
    static VideoBridge videoBridge;
    /**
     * Assigned in onCreate together with videoBridge and never cleared, so it is non-null whenever
     * videoBridge is.
     */
    private static FlintMediaPlayerBase playerController;
    private RelativeLayout imageLayout;
    private ImageView imageControl;
    private RelativeLayout musicLayout;
    private ImageView musicControl;
    VideoView videoView;
    private RelativeLayout videoLayout;
    private LinearLayout splashStartLayout;
    private ImageView pauseControl;
    private RelativeLayout timeLayout;
    TextView timeMinText;
    TextView timeMaxText;
    /* 定时播放广告 */
    private JSONArray adItems;
    private Timer volumeTimer;
    private VolumeHideTask volumeTask;
    private Timer speedTimer;
    private SpeedTask speedTask;
    private Timer progressTimer;
    private ProgressTask progressTask;
    private Timer seekTimer;
    private Timer volumeUpTimer;
    private Timer volumeDownTimer;
    private KeyRepeatTask seekTask;
    private KeyRepeatTask volumeUpTask;
    private KeyRepeatTask volumeDownTask;
    private Timer autoSeekTimer;
    private SeekTask autoSeekTask;
    ProgressBar seekBar;
    private TextView titleText;
    private ProgressBar bufferProgress;
    TextView speedText;
    private ImageView volumeControl;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Current playback volume as a fraction from 0.0 to 1.0; written by onCreate, VolumeObserver,
     * setVolume and setMuted, and read by getVolume and syncVolume.
     */
    private double volume = 0.0;
    private boolean muted = false;
    /**
     * Level restored by unmuting; every path that mutes keeps it at 0.01 or above, so unmuting
     * never restores silence.
     */
    private double lastVolume = 0.0;
    AudioManager mAudioManager;
    int retryDelay = 0;
    /**
     * Set when the volume icon replaced a visible pause icon, so hideControlForVolume can bring
     * the pause icon back.
     */
    private boolean pauseHiddenByVolume = false;
    boolean prepared = false;
    boolean exitPending = false;
    int retryCount = 3;
    long startTime = 0;
    IDanmakuView danmakuView;
    private DanmakuContext danmakuContext;
    private BaseDanmakuParser danmakuParser;
    private FlintContext remoteConnection;
    private DlnaWebSocketClient dlnaClient;
    private DlnaReporter dlnaReporter;
    VolumeObserver volumeObserver;
    boolean remoteControlling = false;
    // 是否在播放中.
    boolean playing = false;
    // 本地快进/快退允许
    boolean seekAllowed = true;
    /**
     * seekTarget is a position in milliseconds that SeekTask moves in 1000 ms steps and that
     * stopAutoSeek and KeyRepeatTask finally pass to seek.
     */
    int seekStep = 0;
    int seekTarget = 0;
    /**
     * Fraction added to or subtracted from volume by each KeyRepeatTask run; a negative value is
     * replaced by 0.01 before use.
     */
    double volumeStep = 0.0;
    long lastStepTime = 0;
    /**
     * -1 means no key is waiting; KeyRepeatTask and resetState put it back to -1.
     */
    int pendingKeyCode = -1;
    /**
     * When true, play() calls stopAutoSeek(-2), which commits seekTarget through a seek.
     */
    boolean autoSeeking = false;
    /**
     * Every timer task and VideoBridge command ends up here as a numbered message, so the numbers
     * used in this class must match the cases in PlayerMessageHandler.
     */
    Handler handler = new PlayerMessageHandler(this);

    String videoPath;

    /**
     * Nulled in onDestroy after being unregistered, which keeps the unregister call from running
     * twice.
     */
    BroadcastReceiver stopReceiver = new StopBroadcastReceiver(this);

    final void showImageView(boolean show) {
        // Switches to picture mode: clears every overlay control and hides the video and music
        // layouts, then shows or hides only the picture layout.
        Log.d("MFPlay-Splash", "showImageView (" + show + ")");
        hideAllControls();
        videoLayout.setVisibility(View.INVISIBLE);
        musicLayout.setVisibility(View.INVISIBLE);
        if (show) {
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.INVISIBLE);
        }
    }

    final void showPreparedView(boolean show) {
        // With show true, both the video and music layouts are hidden while media prepares; with
        // show false, one layout is revealed according to videoBridge.mediaType. A picture type
        // matches neither branch, so both layouts keep their current visibility.
        Log.d("MFPlay-Splash", "showPreparedView (" + show + ")");
        hideAllControls();
        imageLayout.setVisibility(View.INVISIBLE);
        if (show) {
            videoLayout.setVisibility(View.INVISIBLE);
            musicLayout.setVisibility(View.INVISIBLE);
        } else if (videoBridge.mediaType == VideoBridge.TYPE_MUSIC) {
            musicLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else if (videoBridge.mediaType == VideoBridge.TYPE_VIDEO) {
            videoLayout.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.INVISIBLE);
        }
    }

    final void showControlForPause(boolean show) {
        Log.d("MFPlay-Splash", "showControlForPause (" + show + ")");
        if (show) {
            // The pause icon and the volume icon share a spot on screen, so showing pause hides
            // volume.
            if (!pauseControl.isShown()) {
                if (volumeControl.isShown()) {
                    volumeControl.setVisibility(View.INVISIBLE);
                }

                pauseControl.startAnimation(fadeInAnimation);
                pauseControl.setVisibility(View.VISIBLE);
            }

            // 定时更新播放进度.
            if (!seekBar.isShown()) {
                // The bar is filled from the live position and duration before it fades in, so it
                // never appears with stale values; for example, at 90000 of 3600000 ms the time
                // labels show the formatted values of both numbers.
                int current = videoView.getCurrentPosition();
                int max = videoView.getDuration();
                seekBar.setMax(max);
                seekBar.setProgress(current);
                timeMinText.setText(MfLinkUtils.formatTimeShort(current));
                timeMaxText.setText(MfLinkUtils.formatTimeShort(max));
                titleText.setText(videoBridge.getTitle());

                seekBar.startAnimation(fadeInAnimation);
                timeLayout.startAnimation(fadeInAnimation);
                titleText.startAnimation(fadeInAnimation);
                seekBar.setVisibility(View.VISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                // A TimerTask can be scheduled only once, so the old task is cancelled and nulled
                // before startProgressTimer creates a new one; the non-forced mode refreshes once
                // a second.
                stopProgressTimer();
                startProgressTimer(false);
            }
        } else {
            // Hiding pause clears the flag, so a later hideControlForVolume will not bring the
            // icon back.
            pauseHiddenByVolume = false;
            if (pauseControl.isShown()) {
                pauseControl.startAnimation(fadeOutAnimation);
                pauseControl.setVisibility(View.INVISIBLE);
            }

            if (seekBar.isShown()) {
                seekBar.startAnimation(fadeOutAnimation);
                timeLayout.startAnimation(fadeOutAnimation);
                titleText.startAnimation(fadeOutAnimation);
                seekBar.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.INVISIBLE);
                titleText.setVisibility(View.INVISIBLE);
                stopProgressTimer();
            }
        }
    }

    final void showControlForBuffer(boolean show) {
        Log.d("MFPlay-Splash", "showControlForBuffer (" + show + ")");
        if (show) {
            // The isShown checks keep a repeated call from restarting the fade animation on a
            // control that is already visible.
            if (!bufferProgress.isShown()) {
                bufferProgress.setVisibility(View.VISIBLE);
                bufferProgress.startAnimation(fadeInAnimation);
            }
            if (!speedText.isShown()) {
                speedText.setVisibility(View.VISIBLE);
                speedText.startAnimation(fadeInAnimation);
            }
        } else {
            if (bufferProgress.isShown()) {
                bufferProgress.startAnimation(fadeOutAnimation);
                bufferProgress.setVisibility(View.INVISIBLE);
            }
            if (speedText.isShown()) {
                speedText.startAnimation(fadeOutAnimation);
                speedText.setVisibility(View.INVISIBLE);
            }
        }
    }

    final void showControlForPicLoading(boolean show) {
        Log.d("MFPlay-Splash", "showControlForPicLoading (" + show + ")");
        // Unlike showControlForBuffer, only the spinner is used and there is no fade or speed
        // text.
        if (show) {
            if (!bufferProgress.isShown()) {
                bufferProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (bufferProgress.isShown()) {
                bufferProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    final void showControlForSeek(boolean show) {
        Log.d("MFPlay-Splash", "showControlForSeek (" + show + ")");
        if (show) {
            if (!seekBar.isShown()) {
                // The bar shows the pending seekTarget, not the playing position, so the user sees
                // where the seek will land before it is committed.
                int toSeek = seekTarget;
                int max = videoView.getDuration();
                seekBar.setMax(max);
                seekBar.setProgress(toSeek);
                timeMinText.setText(MfLinkUtils.formatTimeShort(toSeek));
                timeMaxText.setText(MfLinkUtils.formatTimeShort(max));
                titleText.setText(videoBridge.getTitle());

                seekBar.startAnimation(fadeInAnimation);
                timeLayout.startAnimation(fadeInAnimation);
                titleText.startAnimation(fadeInAnimation);
                seekBar.setVisibility(View.VISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                stopProgressTimer();
                // Forced mode refreshes every 100 ms so the bar keeps up with a target that
                // SeekTask moves every 100 ms.
                startProgressTimer(true);
            } else {
                // When the bar is already up and playback is paused, the timer is restarted in
                // forced mode so the bar keeps following the target.
                if (!videoView.isPlaying()) {
                    stopProgressTimer();
                    startProgressTimer(true);
                }
            }
        } else {
            if (seekBar.isShown()) {
                // When paused, the bar stays on screen and only drops back to the once-a-second
                // refresh; when playing, it fades out and updates stop.
                if (!videoView.isPlaying()) {
                    stopProgressTimer();
                    startProgressTimer(false);
                } else {
                    seekBar.startAnimation(fadeOutAnimation);
                    timeLayout.startAnimation(fadeOutAnimation);
                    titleText.startAnimation(fadeOutAnimation);
                    seekBar.setVisibility(View.INVISIBLE);
                    timeLayout.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    stopProgressTimer();
                }
            }
        }
    }

    private void startProgressTimer(boolean forced) {
        // Reuses any existing Timer and task; because a task can be scheduled only once, callers
        // must call stopProgressTimer first, as every caller here does. The first run comes after
        // 100 ms, then every 100 ms when forced or every 1000 ms otherwise.
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new ProgressTask(forced);
        }
        long period = 1000;
        if (forced) {
            period = 100;
        }
        progressTimer.schedule(progressTask, 100, period);
        Log.d("MFPlay-Splash", "updateProgressTimer is started");
    }

    public static boolean seekMedia(double timeInSeconds, int requstId) {
        // A null bridge means the activity is not created or has been destroyed, so the command is
        // refused with false.
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        // The request id is stored before the seek is issued, so whatever playerController reports
        // for this seek can carry it.
        playerController.setSeekRequestId(requstId);
        videoBridge.seek(timeInSeconds);
        return true;
    }

    /**
     * Validates the type and URL, records the request id and media info, then dispatches on type:
     * "video" goes to load, "audio" to loadMusic, and "pic" to loadPic.
     */
    public static boolean loadMedia(String mediaType, String url, String media, int requestID) {
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        if (mediaType == null || mediaType.trim().isEmpty()) {
            Logger.i("MFPlay-Splash", "load media failed! mediaType is null or empty");
            return false;
        }
        if (url == null || url.trim().isEmpty()) {
            Logger.i("MFPlay-Splash", "load media failed! url is null or empty");
            return false;
        }

        playerController.setLoadRequestId(requestID);
        playerController.setMediaInfo(mediaType, url, media);
        // The URL and title are stored before the type is checked, so an unsupported type still
        // replaces them even though false is returned.
        videoBridge.setUrl(url);
        videoBridge.setTitle(media);
        if (mediaType.equals("video")) {
            videoBridge.load();
            return true;
        } else if (mediaType.equals("audio")) {
            videoBridge.loadMusic();
            return true;
        } else if (mediaType.equals("pic")) {
            videoBridge.loadPic();
            return true;
        } else {
            Logger.i("MFPlay-Splash", "load media failed! mediaType is unavailable");
            return false;
        }
    }

    private boolean isProcessRunning(String packagename) {
        // Returns true as soon as any running process name contains packagename as a substring, so
        // a prefix matches any process whose name includes it.
        boolean isrunning = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        Log.d("MFPlay-Splash", "================== start size = " + procList.size());
        for (int i=0; i<procList.size();i++) {
            ActivityManager.RunningAppProcessInfo info = procList.get(i);
            Log.d("MFPlay-Splash", "== pname = "+info.processName);
            if (info.processName.contains(packagename)) {
                isrunning = true;
                return isrunning;
            }
        }

        Log.d("MFPlay-Splash", "================== end ");
        return isrunning;
    }

    /**
     * 播放媒体.
     * @param url 媒体地址.
     */
    final void playVideoPath(String url) {
        // Clears all key and seek state and any running auto seek before the new source is set, so
        // leftover seek targets are not applied to the new media.
        resetState();
        Log.d("MFPlay-Splash","videoPath = "+url);
        startTime = System.currentTimeMillis();
        // Retries restart at three for each new source, and startTime records when this attempt
        // began.
        retryCount = 3;
        setVideoPath(url);
        videoPath = url;
        play();
    }

    final void startKeyRepeat(int keyCode) {
        // Up and down schedule a single volume step after 100 ms, while left and right schedule a
        // single seek after 500 ms. Each key reuses its task if one exists, and a task can be
        // scheduled only once, so stopKeyRepeat must run between two calls for the same key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (volumeUpTimer == null) {
                    volumeUpTimer = new Timer();
                }
                if (volumeUpTask == null) {
                    volumeUpTask = new KeyRepeatTask(keyCode);
                }
                volumeUpTimer.schedule(volumeUpTask, 100);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (volumeDownTimer == null) {
                    volumeDownTimer = new Timer();
                }
                if (volumeDownTask == null) {
                    volumeDownTask = new KeyRepeatTask(keyCode);
                }
                volumeDownTimer.schedule(volumeDownTask, 100);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (seekTimer == null) {
                    seekTimer = new Timer();
                }
                if (seekTask == null) {
                    seekTask = new KeyRepeatTask(keyCode);
                }
                seekTimer.schedule(seekTask, 500);
                break;

            default:
                break;
        }
        Log.d("MFPlay-Splash", "keyUpTimer is started");
    }

    final void stopKeyRepeat(int keyCode) {
        // Cancels and nulls both the task and its Timer so the next startKeyRepeat builds fresh
        // ones. Rewind and fast-forward share the seek timer with left and right.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (volumeUpTask != null) {
                    volumeUpTask.cancel();
                    volumeUpTask = null;
                }
                if (volumeUpTimer != null) {
                    volumeUpTimer.cancel();
                    volumeUpTimer = null;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (volumeDownTask != null) {
                    volumeDownTask.cancel();
                    volumeDownTask = null;
                }
                if (volumeDownTimer != null) {
                    volumeDownTimer.cancel();
                    volumeDownTimer = null;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (seekTask != null) {
                    seekTask.cancel();
                    seekTask = null;
                }
                if (seekTimer != null) {
                    seekTimer.cancel();
                    seekTimer = null;
                }
                break;
            default:
                break;
        }
        Log.d("MFPlay-Splash", "keyUpTimer is stopped");
    }

    final void startAutoSeek(int keyCode) {
        // Starts immediately and repeats every 100 ms; each SeekTask run moves seekTarget by 1000
        // ms, so holding the key for 2 s moves the target by about 20000 ms.
        if (autoSeekTimer == null) {
            autoSeekTimer = new Timer();
        }
        if (autoSeekTask == null) {
            autoSeekTask = new SeekTask(keyCode);
        }
        autoSeekTimer.schedule(autoSeekTask, 0, 100);

        Log.d("MFPlay-Splash", "autoSeekTimer is started");
    }

    final void stopAutoSeek(int keyUpCode) {
        if (autoSeekTask != null) {
            autoSeekTask.cancel();
            autoSeekTask = null;
        }
        if (autoSeekTimer != null) {
            autoSeekTimer.cancel();
            autoSeekTimer = null;
        }

        Log.d("MFPlay-Splash", "autoSeekTimer is stopped");

        // Only other key codes, and -2, commit the target through a seek. The four seek keys leave
        // the commit to KeyRepeatTask, and -1, used by resetState, only stops the timer.
        autoSeeking = false;
        if (keyUpCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyUpCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyUpCode != KeyEvent.KEYCODE_MEDIA_REWIND
                && keyUpCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && keyUpCode != -1) {

            // remoteControlling must be cleared before videoBridge.seek, because seek drops the
            // request while the flag is set.
            remoteControlling = false;
            pendingKeyCode = -1;
            videoBridge.seek(seekTarget);
        }

        // -2 comes from play(), which also reopens local seeking after the committed seek.
        if (keyUpCode == -2) {
            remoteControlling = false;
            seekAllowed = true;
        }
    }

    public static boolean playMedia(int requstId) {
        // Same guard and request-id pattern as seekMedia; the actual start happens when the
        // handler processes the message that play() posts.
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        playerController.setPlayRequestId(requstId);
        videoBridge.play();
        return true;
    }

    public static boolean pauseMedia(int requstId) {
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        playerController.setPauseRequestId(requstId);
        videoBridge.pause();
        return true;
    }

    public static boolean stopMedia(int requstId) {
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        playerController.setStopRequestId(requstId);
        // The stop command ignores its argument, so passing null is fine here.
        videoBridge.stop(null);
        return true;
    }

    public static String queryCanPlayState(int requstId) {
        // Returns the bridge status for the "canplay" event as JSON, or null when no bridge
        // exists.
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return null;
        }
        playerController.setStatusRequestId(requstId);
        return videoBridge.getStatus("canplay").toJson();
    }

    public static boolean setMediaVolume(double volume, int requestId) {
        if (videoBridge == null) {
            Logger.i("MFPlay-Splash", "load media failed! mFlintVideo is null");
            return false;
        }
        playerController.setVolumeRequestId(requestId);
        // setVolume clamps the level to 0.0–1.0 and derives muted, so out-of-range requests are
        // accepted and then limited.
        videoBridge.setVolume(volume);
        return true;
    }

    final void setImage(Bitmap bitmap) {
        imageControl.setImageBitmap(bitmap);
    }

    final void showControlForVolume(double currVolume) {
        Log.d("MFPlay-Splash", String.format("showControlForVolume, volume level:%f", currVolume));
        // Maps the level to one of eleven icons in steps of 0.1; for example, 0.25 falls in the
        // 0.3 band and shows vol_3, while anything under 0.001 shows vol_0. Values above 1.0 leave
        // the icon unchanged.
        if (currVolume < 0.001) {
            volumeControl.setImageResource(R.drawable.vol_0);
        } else if (currVolume <= 0.1) {
            volumeControl.setImageResource(R.drawable.vol_1);
        } else if (currVolume <= 0.2) {
            volumeControl.setImageResource(R.drawable.vol_2);
        } else if (currVolume <= 0.3) {
            volumeControl.setImageResource(R.drawable.vol_3);
        } else if (currVolume <= 0.4) {
            volumeControl.setImageResource(R.drawable.vol_4);
        } else if (currVolume <= 0.5) {
            volumeControl.setImageResource(R.drawable.vol_5);
        } else if (currVolume <= 0.6) {
            volumeControl.setImageResource(R.drawable.vol_6);
        } else if (currVolume <= 0.7) {
            volumeControl.setImageResource(R.drawable.vol_7);
        } else if (currVolume <= 0.8) {
            volumeControl.setImageResource(R.drawable.vol_8);
        } else if (currVolume <= 0.9) {
            volumeControl.setImageResource(R.drawable.vol_9);
        } else if (currVolume <= 1.0) {
            volumeControl.setImageResource(R.drawable.vol_10);
        }

        if (!volumeControl.isShown()) {
            // Remember that pause was hidden, so hideControlForVolume can restore it.
            if (pauseControl.isShown()) {
                pauseControl.setVisibility(View.INVISIBLE);
                pauseHiddenByVolume = true;
            }

            volumeControl.startAnimation(fadeInAnimation);
            volumeControl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定VideoView的事件监听.
     */
    @SuppressLint("NewApi")
    private void bindVideoListeners() {
        // Each listener receives the activity so it can drive the shared state and handler.
        videoView.setOnKeyListener(new PlayerKeyListener(this));
        videoView.setOnErrorListener(new PlayerErrorListener(this));
        videoView.setOnPreparedListener(new PlayerPreparedListener(this));
        videoView.setOnCompletionListener(new PlayerCompletionListener(this));

        int ApiVersion = Build.VERSION.SDK_INT;
        Log.d("MFPlay-Splash", "ApiVersion = " + ApiVersion);
        // VideoView.setOnInfoListener exists only from API 17, so older devices get no info
        // callbacks.
        if (ApiVersion >= 17) {
            videoView.setOnInfoListener(new PlayerInfoListener(this));
        }
    }

    private void killStreamingApps() {
        // Looks at up to 500 running services and, for any whose package contains one of the two
        // fixed prefixes, sends a kill signal to its pid and asks ActivityManager to kill that
        // package's background processes.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(500);
        for (int i = 0; i < services.size(); i++) {
            ActivityManager.RunningServiceInfo info = services.get(i);
            if (info.service.getPackageName().contains("com.youku.tv") || info.service.getPackageName().contains("com.ktcp")) {
                android.os.Process.sendSignal(info.pid, android.os.Process.SIGNAL_KILL);
                Log.d("MFPlay-Splash", "xyzdebug try to kill :" + info.service.getPackageName());
                am.killBackgroundProcesses(info.service.getPackageName());
            }
        }
    }

    /**
     * 将当前音量同步到系统.
     */
    final void syncVolume() {
        double syncVolume;
        // Pushes the bridge volume to the system music stream. Truncation rounds down: with a
        // maximum of 15 and volume 0.5, the stream is set to 7.
        syncVolume = videoBridge.getVolume();
        if (syncVolume > 0) {
            // Only a positive level unmutes the stream; a zero level sets the stream volume to 0
            // without touching the mute state.
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int iVolume = (int) (maxVolume * syncVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, 0);
        // The sender is told about the change, the icon is shown, and the 3 s hide timer is
        // restarted from scratch.
        videoBridge.notifyEvent("volumechange", "Media VOLUMECHANGED");

        showControlForVolume(syncVolume);
        stopVolumeTimer();
        startVolumeTimer();
    }

    /**
     * 隐藏所有控件显示.
     */
    private void hideAllControls() {
        // Hides every overlay instantly without animation; used when switching between picture and
        // media layouts.
        bufferProgress.setVisibility(View.INVISIBLE);
        speedText.setVisibility(View.INVISIBLE);
        pauseControl.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        timeLayout.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        volumeControl.setVisibility(View.INVISIBLE);
    }

    final void hideControlForVolume() {
        Log.d("MFPlay-Splash", "hideControlForVolume");
        // Only acts while the volume icon is visible, and restores the pause icon when the volume
        // icon had displaced it.
        if (volumeControl.isShown()) {
            volumeControl.startAnimation(fadeOutAnimation);
            volumeControl.setVisibility(View.INVISIBLE);
            if (pauseHiddenByVolume) {
                if (!pauseControl.isShown()) {
                    pauseControl.setVisibility(View.VISIBLE);
                    pauseControl.startAnimation(fadeInAnimation);
                }
            }
        }
    }

    final void startVolumeTimer() {
        // One-shot hide after 3000 ms. The task must have been nulled by stopVolumeTimer first, as
        // syncVolume does, because a task cannot be scheduled twice.
        if (volumeTimer == null) {
            volumeTimer = new Timer();
        }
        if (volumeTask == null) {
            volumeTask = new VolumeHideTask();
        }
        volumeTimer.schedule(volumeTask, 3000);

        Log.d("MFPlay-Splash", "volumeTimer is started");
    }

    final void stopVolumeTimer() {
        if (volumeTask != null) {
            volumeTask.cancel();
            volumeTask = null;
        }
        if (volumeTimer != null) {
            volumeTimer.cancel();
            volumeTimer = null;
        }

        Log.d("MFPlay-Splash", "volumeTimer is stopped");
    }

    final void startSpeedTimer() {
        // Posts message 11 every second after a 100 ms delay; stopSpeedTimer must run before the
        // next start.
        if (speedTimer == null) {
            speedTimer = new Timer();
        }
        if (speedTask == null) {
            speedTask = new SpeedTask();
        }
        speedTimer.schedule(speedTask, 100, 1000);

        Log.d("MFPlay-Splash", "downloadSpeedTimer is started");
    }

    final void stopSpeedTimer() {
        if (speedTask != null) {
            speedTask.cancel();
            speedTask = null;
        }
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }

        Log.d("MFPlay-Splash", "downloadSpeedTimer is stopped");
    }

    private void stopProgressTimer() {
        // Cancelling both the task and the Timer ends the Timer's thread; nulling them lets the
        // next start create new ones.
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        Log.d("MFPlay-Splash", "updateProgressTimer is stopped");
    }

    private void stopFloatingService() {
        Intent intent = new Intent(this, FloatingService.class);
        stopService(intent);
    }

    final void restartActivity() {
        // CLEAR_TOP brings back this activity class at the top of the task, and finish() closes
        // the current instance.
        Intent dispatchIntent = new Intent(this, PlayerActivity.class);
        dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dispatchIntent);
        finish();
    }

    private void resetState() {
        remoteControlling = false;
        playing = false;
        seekAllowed = true;
        seekStep = 0;
        seekTarget = 0;
        volumeStep = 0.0;
        lastStepTime = 0;
        pendingKeyCode = -1;
        autoSeeking = false;
        // -1 is excluded from the commit branch in stopAutoSeek, so the reset never seeks.
        stopAutoSeek(-1);
    }

    private BaseDanmakuParser loadDanmaku(InputStream inputStream) {
        BaseDanmakuParser parser;
        // A null stream gives an empty PlayerDanmakuParser. Otherwise the stream is parsed with
        // the library's Bili loader, and a parse error is only logged: the parser is still built
        // from whatever the loader holds.
        if (inputStream == null) {
            parser = new PlayerDanmakuParser(this);
        } else {
            ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
            try {
                loader.load(inputStream);
            } catch (IllegalDataException e) {
                e.printStackTrace();
            }
            parser = new BiliDanmukuParser();
            parser.load(loader.getDataSource());
        }
        return parser;
    }

    /**
     * 应用播放.
     * @param params 参数相当于URL,对于应用来说包含启动包名,activity名称,intent name.
     */
    final void launchExternalApp(JSONObject params) {
        // The floating overlay is stopped and the transparent activity is told to exit before any
        // other app is launched.
        stopFloatingService();

        // 发送消息让透明Activity退出.
        Intent intent = new Intent();
        intent.setAction("tv.dorvafen.transparent.action.exit");
        sendBroadcast(intent);

        // Competing app services are killed before the new launch, so the target app starts fresh.
        killStreamingApps();

        try {
            // The action, package, class and url fields are required; a missing one throws
            // JSONException, which aborts the launch after the cleanup above has already run.
            String appAction = params.getString("action");
            String appPkg = params.getString("package");
            // only the streaming apps that this player hands over to
            if (!appPkg.startsWith("com.youku.tv") && !appPkg.startsWith("com.ktcp")) {
                Log.w("MFPlay-Splash", "not a streaming app: " + appPkg);
                return;
            }
            String appCls = params.getString("class");
            String appUri = params.getString("url");
            String floatStyle = "0";
            try {
                // style is optional and defaults to "0" when absent.
                floatStyle = params.getString("style");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent appIntent = new Intent();
            appIntent.setAction(appAction);
            appIntent.setClassName(appPkg, appCls);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.setData(Uri.parse(appUri));
            startActivity(appIntent);

            // Sleeps at least once and then polls for one fixed package's process once a second,
            // giving up after ten sleeps. This blocks the calling thread for up to about 10 s.
            int waitCount = 10;
          do {
              try {
                  Thread.sleep(1000);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          } while ((!isProcessRunning("com.youku.tv")) && (--waitCount > 0));
            // The overlay service is started 5 s after the wait ends, on the new Timer's thread,
            // and gets the launched URL and style.
            Timer timer = new Timer();
            timer.schedule(new FloatingStartTask(appUri, floatStyle), 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启悬浮.
     * @param url 应用URL.
     * @param style 悬浮样式.
     */
    private void startFloatingService(String url, String style) {
        // FloatingService receives the app URL and style as the "url" and "style" extras.
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("url", url);
        intent.putExtra("style", style);
        startService(intent);
    }

    private void play() {
        try {
            // Starts VideoView playback first; the danmaku layer is shown only when the original
            // URL equals one fixed address. It is prepared on first use and restarted afterwards,
            // and for any other source it is hidden if already prepared.
            videoView.start();
            String origUrl = videoBridge.getOriginalUrl();
            if ((origUrl != null) && (origUrl.equals("http://tv.sohu.com/20131106/n389699063.shtml"))) {
                if (danmakuView != null) {
                    if (!danmakuView.isPrepared()) {
                        danmakuView.prepare(danmakuParser, danmakuContext);
                    } else {
                        danmakuView.start();
                    }
                    danmakuView.show();
                }
            } else {
                if ((danmakuView != null) && danmakuView.isPrepared()) {
                    danmakuView.hide();
                }
            }
            // A seek that was still accumulating when playback started is committed now through
            // stopAutoSeek(-2).
            if (autoSeeking) {
                stopAutoSeek(-2);
            }
            videoBridge.notifyEvent("waiting", "Media is WAITING before playing");
            // Any pending message 14 is removed before message 13 is posted, so an older queued 14
            // cannot run after this start.
            handler.removeMessages(14);
            handler.sendEmptyMessage(13);
        } catch (IllegalStateException e) {
            // Start failures are reported to the sender as "ended", and message 8 is posted.
            Log.e("MFPlay-Splash","videoview start failed!");
            e.printStackTrace();
            videoBridge.notifyEvent("ended", "Media STOPPED");
            handler.sendEmptyMessage(8);
        } catch (Exception e) {
            Log.e("MFPlay-Splash","videoview start failed!");
            e.printStackTrace();
            videoBridge.notifyEvent("ended", "Media STOPPED");
            handler.sendEmptyMessage(8);
        }
    }

    final void setVideoPath(String videoPath) {
        Log.d("MFPlay-Splash", "setVideoPath: " + videoPath);
        try {
            // Errors are handled the same way as in play(): an "ended" event followed by message
            // 8.
            videoView.setVideoPath(videoPath);
        } catch (IllegalStateException e) {
            Log.e("MFPlay-Splash","videoview setVideoPath failed!");
            e.printStackTrace();
            videoBridge.notifyEvent("ended", "Media STOPPED");
            handler.sendEmptyMessage(8);
        } catch (Exception e) {
            Log.e("MFPlay-Splash","videoview setVideoPath failed!");
            e.printStackTrace();
            videoBridge.notifyEvent("ended", "Media STOPPED");
            handler.sendEmptyMessage(8);
        }
    }

    public void onReady() {
    }

    /**
     * The first press arms exitPending and schedules PlayerResetTask 2 s later; a second press
     * while it is still armed finishes the activity. The toast is skipped when
     * MfLinkUtils.isDomyDevice() is true.
     */
    @Override
    public void onBackPressed() {
        // 按两次back才退出.
        if(!exitPending) {
            exitPending = true;
            if(!MfLinkUtils.isDomyDevice()) {
                Toast.makeText(this, R.string.exit_note, Toast.LENGTH_SHORT).show();
            }
            Timer exitTimer = new Timer();
            exitTimer.schedule(new PlayerResetTask(this), 2000);
        } else {
            finish();
        }
    }

    //OnCreat是在Activity启动时调用
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MFPlay-Splash", "MFNativePlayer is running, Version code = "+MfLinkUtils.getVersionCode()
             + " name = "+MfLinkUtils.getVersionName());
        Log.d("MFPlay-Splash","onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_layout);

        try {
            // Builds three timed items whose "time" values are playback positions in milliseconds
            // (12 s, about 10.3 min and 22 min); DlnaReporter compares them with the current
            // position and flips "showed".
            adItems = new JSONArray();
            JSONObject jitem1 = new JSONObject();
            jitem1.put("time", 12000);
            jitem1.put("showed", false);
            jitem1.put("alert", "咱们结婚吧高圆圆同款欧美休闲复古短款牛仔马甲无袖衬衫");
            jitem1.put("title", "边看边买");
            jitem1.put("itemurl", "https://item.taobao.com/item.htm?spm=a230r.1.14.192.mKzu6x&id=44538496903&ns=1&abbucket=18#detail");
            adItems.put(jitem1);
            JSONObject jitem2 = new JSONObject();
            jitem2.put("time", 617000);
            jitem2.put("showed", false);
            jitem2.put("alert", "咱们结婚吧杨桃高圆圆同款波点连衣裙女夏雪纺裙");
            jitem2.put("title", "边看边买");
            jitem2.put("itemurl", "https://item.taobao.com/item.htm?spm=a230r.1.14.185.mKzu6x&id=39124012394&ns=1&abbucket=18#detail");
            adItems.put(jitem2);
            JSONObject jitem3 = new JSONObject();
            jitem3.put("time", 1320000);
            jitem3.put("showed", false);
            jitem3.put("alert", "咱们结婚吧黄海波同款休闲牛仔外套夹克");
            jitem3.put("title", "边看边买");
            jitem3.put("itemurl", "https://item.taobao.com/item.htm?spm=a230r.1.14.15.rHw1wH&id=37462343770&ns=1&abbucket=18#detail");
            adItems.put(jitem3);
           } catch (JSONException e) {
           e.printStackTrace();
        }
        // 获取与Application相同的Context.
        mContext = this.getApplicationContext();

        // All views must be looked up before bindVideoListeners and any show* method runs, since
        // those methods use the fields without null checks.
        musicLayout = (RelativeLayout) findViewById(R.id.music_layout);
        musicControl = (ImageView) findViewById(R.id.music_control);
        imageLayout = (RelativeLayout) findViewById(R.id.image_layout);
        imageControl = (ImageView) findViewById(R.id.image_control);
        danmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        videoView = (VideoView) findViewById(R.id.SplashvideoView);
        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        splashStartLayout = (LinearLayout) findViewById(R.id.splash_start_layout);
        pauseControl = (ImageView)findViewById(R.id.player_control_pause);
        timeLayout = (RelativeLayout)findViewById(R.id.player_control_time_layout);
        timeMinText = (TextView)findViewById(R.id.player_control_time_min);
        timeMaxText = (TextView)findViewById(R.id.player_control_time_max);
        seekBar = (ProgressBar)findViewById(R.id.seekbar);
        titleText = (TextView)findViewById(R.id.player_control_title);
        bufferProgress = (ProgressBar) findViewById(R.id.player_buffer);
        speedText = (TextView)findViewById(R.id.player_control_speed);
        volumeControl = (ImageView)findViewById(R.id.player_control_volume);

        // The same two 300 ms alpha animations are shared by every control that fades.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300);

        bindVideoListeners();

        // PlayerRestartRunnable runs 10 ms later on the handler, after onCreate has finished.
        handler.postDelayed(new PlayerRestartRunnable(this), 10);

        IntentFilter filter = new IntentFilter("mflink.action.stop_nativeplayer");
        registerReceiver(stopReceiver, filter);

        Bundle bundle = getIntent().getExtras();
        // The sender identity defaults to "~mflinkplayer" and the URL to empty unless the
        // launching intent supplies "appid" and "videourl".
        String deviceId = "~mflinkplayer";
        String url = "";
        if(bundle != null) {
            if(bundle.containsKey("appid")) {
                deviceId = bundle.getString("appid");
            }
            if(bundle.containsKey("videourl")) {
                url = bundle.getString("videourl");
            }
            if(bundle.containsKey("metadta")) {
                bundle.getString("metadta");
            }
        }

        // The bridge and listener are created before the connection is opened, so the listener is
        // wired up before open() is called.
        remoteConnection = new FlintContext(deviceId);
        videoBridge = new VideoBridge();
        playerController = new FlintMediaListener(this, remoteConnection, videoBridge);

        remoteConnection.open();

        // Must exist before any event is raised, because notifyEvent calls setPlayState on it.
        dlnaReporter = new DlnaReporter();
        new Thread(dlnaReporter).start();

        // 设置使用本应用来控制音量键的音量, 否则控制的是系统音量.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts from the current system level as a fraction; for example, 6 of 15 gives 0.4. A
        // zero level starts muted with a restore level of 0.01.
        volume = (double)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mVolume;
        if (volume == 0) {
            muted = true;
            lastVolume = 0.01;
        } else {
            muted = false;
        }
        // 监听系统音量变化.
        volumeObserver = new VolumeObserver(this, new Handler());
        // The observer watches all system settings URIs including descendants; it filters to
        // music-stream changes itself.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        // A URL passed in the intent starts loading right away as video.
        if (!"".equals(url)) {
            videoBridge.setUrl(url);
        	videoBridge.load();
        }
        //load danmaku
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        // The map keys are the library's danmaku type codes: type 1 is limited to five lines, and
        // overlap is prevented for types 1 and 5.
        maxLinesPair.put(1, 5);
        HashMap<Integer, Boolean> overLappingEnablePair = new HashMap<Integer, Boolean>();
        overLappingEnablePair.put(1,true);
        overLappingEnablePair.put(5, true);
        danmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        danmakuContext = DanmakuContext.create();
        danmakuContext.setDanmakuStyle(2,3.0f)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f)
                .setScaleTextSize(1.2f)
                .setCacheStuffer(new SpannedCacheStuffer(), null)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overLappingEnablePair);
        if (danmakuView != null) {
            // The parser is built from the bundled comments resource, and play() later hands it to
            // prepare.
            danmakuParser = loadDanmaku(getResources().openRawResource(R.raw.comments));
            danmakuView.setCallback(new DanmakuStateListener(this));

            danmakuView.setOnDanmakuClickListener(new PlayerDanmakuClickListener(this));

            danmakuView.showFPS(false);
            danmakuView.enableDanmakuDrawingCache(true);
        }

    }

    //OnDestory是在Activity完全关闭时调用
    @Override
    protected void onDestroy() {
        Log.d("MFPlay-Splash","onDestroy()");
        super.onDestroy();
        // Clearing videoBridge first makes the static entry points refuse further commands during
        // teardown.
        getContentResolver().unregisterContentObserver(volumeObserver);
        videoBridge = null;
        if (dlnaReporter != null) {
            // The reporter loop checks its flag once a second, so it may send one more snapshot
            // after this call.
            dlnaReporter.stop();
        }
        stopSpeedTimer();
        stopProgressTimer();
        stopVolumeTimer();
        if (seekTimer != null) {
            seekTimer.cancel();
        }

        if (dlnaClient != null) {
            dlnaClient.close();
        }

        if (remoteConnection != null) {
            remoteConnection.close();
        }
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
            stopReceiver = null;
        }

        stopFloatingService();
    }

    //OnPause是在Activity转入后台，或者处于半透明状态（例如：锁屏、来电话）时调用.
    @Override
    protected void onPause() {
         // Nothing is paused here; playback keeps its state through onPause.
         Log.d("MFPlay-Splash","onPause()");
         super.onPause();
    }

    //OnResume是在Activity恢复时调用
    @Override
    protected void onResume() {
         Log.d("MFPlay-Splash","onResume()");
        // Announces a source change with fixed extras on every resume, then removes the overlay,
        // because the player is back in the foreground.
        Intent intent = new Intent();
        intent.setAction("com.tpv.xmic.SOURCECHANGE");
        intent.putExtra("source", "E_INPUT_SOURCE_STORAGE");
        intent.putExtra("name", "acmecast");
        mContext.sendBroadcast(intent);
        super.onResume();
        stopFloatingService();
    }

    //OnStart是在Activity可以见时调用，OnStop是在Activity完全不可见时调用
    @Override
    protected void onStart() {
         Log.d("MFPlay-Splash","onStart()");
        super.onStart();
    }

    //OnStart是在Activity可以见时调用，OnStop是在Activity完全不可见时调用
    @Override
    protected void onStop() {
         Log.d("MFPlay-Splash","onStop()");
        super.onStop();
    }

    /**
     * 定时发送播放状态的线程.
     */
    public class DlnaReporter implements Runnable {
        /**
         * Starts as "no_media" and then holds the type of the latest event that notifyEvent passed
         * on.
         */
        String playState = "no_media";
        boolean stopped = false;

        public void setPlayState(String state) {
            playState = state;
        }

        public void stop() {
            stopped = true;
        }

        public void showAd(JSONObject adItem) {
            // Nothing happens without a client id. Otherwise the item is marked as shown, which
            // keeps the reporter loop from firing it again until playback moves back before its
            // time.
            String clientId = videoBridge.getClientId();
            if ((clientId == null) || clientId.isEmpty()) return;

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("alert", adItem.optString("alert"));
                jobj.put("title", adItem.optString("title"));
                jobj.put("itemurl", adItem.optString("itemurl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                adItem.put("showed", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Runs once a second until stop() is called, and sends only while dlnaClient exists
            // and is open. Each message has the form
            // {"cmd":"dlna","type":"state","data":{play_state, current_position, duration, volume,
            // muted}}.
            while (!stopped) {
                if ((dlnaClient != null) && dlnaClient.isOpen()) {
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("cmd", "dlna");
                        jobj.put("type", "state");

                        JSONObject jdata = new JSONObject();
                        jdata.put("play_state", playState);

                        int currentPosition = 0;
                        int duration = 0;
                        // Position and duration are read only while playing or prepared; otherwise
                        // both are reported as 0.
                        if(playing || prepared) {
                            currentPosition = videoView.getCurrentPosition();
                            duration = videoView.getDuration();

                            // The timed items are checked only when the original URL equals one
                            // fixed address.
                            if ((videoBridge.getOriginalUrl() != null) && (videoBridge.getOriginalUrl().equals("http://tv.sohu.com/20131106/n389699061.shtml"))) {
                                for (int i = 0; i < adItems.length(); i++) {
                                    JSONObject item = adItems.optJSONObject(i);
                                    // A position before an item's time re-arms it, so seeking back
                                    // replays it; for example, at 11000 ms the 12000 ms item is
                                    // reset, and at 12000 ms it fires once.
                                    if (currentPosition < item.optInt("time")) {
                                        item.put("showed", false);
                                    }
                                    if ((currentPosition >= item.optInt("time"))
                                        && !item.optBoolean("showed")) {
                                        showAd(item);
                                    }
                                }
                            }

                        }
                        double volumeLevel = videoBridge.getVolume();
                        boolean muted = videoBridge.isMuted();

                        jdata.put("current_position", currentPosition);
                        jdata.put("duration", duration);
                        jdata.put("volume", volumeLevel);
                        jdata.put("muted", muted);

                        jobj.put("data", jdata);

                        String text = jobj.toString();
                        dlnaClient.send(text);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors changes to the system music stream into the activity's volume fields and tells the
     * sender, but skips changes that already match volume so that syncVolume's own writes are not
     * echoed back.
     */
    public class VolumeObserver extends ContentObserver {
    	Context context;
    	int lastStreamVolume;

    	public VolumeObserver(Context ctx, Handler handler) {
    		super(handler);
    		this.context = ctx;
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            // Starting level for the change comparison in onChange.
            lastStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	}

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
        	super.onChange(selfChange);
        	AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        	int currStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	// Settings notifications fire for many keys, so only a real change of the music stream
        	// level is acted on.
        	if ((lastStreamVolume - currStreamVolume) != 0) {
            	lastStreamVolume = currStreamVolume;
            	int iVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            	// The stream value is compared with the truncated product, as syncVolume computes
            	// it. With volume 0.5 and a maximum of 15, a stream level of 7 is treated as
            	// already in sync; a hardware key that moves it to 9 sets volume to 0.6 and
            	// notifies the sender.
            	if ((int)(volume * iVolume) != currStreamVolume) {
                    Log.d("MFPlay-Splash","volume changed, inform sender");
                    volume = (double) currStreamVolume / iVolume;

                    // 同步音量静音.
                    if (volume == 0.0) {
                        muted = true;
                        lastVolume = 0.01;
                    } else {
                        muted = false;
                    }

                    // 通知发送端音量变化.
                    videoBridge.notifyEvent("volumechange", "Media VOLUMECHANGED");
            	}
        	}
        }
    }

    /**
     * Renderer that the remote connection drives. Play, pause, stop, seek, load, volume and
     * external-launch commands are posted as handler messages, while picture loads run through a
     * cache directory, a set of in-flight URLs and a queue of at most five downloaders. loadPic
     * and onPictureDownloaded are synchronized on the bridge, because the callback arrives on a
     * downloader thread.
     */
    class VideoBridge extends DlnaRenderer implements PictureCallback {
        private static final int TYPE_VIDEO = 0;
        private static final int TYPE_MUSIC = 1;
        private static final int TYPE_PIC = 2;

        /**
         * Selects which layout showPreparedView reveals and gates picture callbacks; it is set by
         * load, loadMusic and loadPic.
         */
        int mediaType = TYPE_VIDEO;
        /**
         * URLs with a download in flight; loadPic skips a URL already in the set, and every
         * completion or eviction removes it.
         */
        private HashSet<String> pendingUrls = new HashSet<String>();
        private String picCacheDir = "";
        private ArrayList<PictureDownloader> downloads = new ArrayList<PictureDownloader>();
        private String currentPicUrl = "";
        private static final int MAX_DOWNLOADS = 5;
        Bitmap picture;

        private VideoBridge() {
            super();
            createCacheDir();
        }

        private void enqueueDownload(PictureDownloader dl) {
            if (dl == null) return;

            // 超出上限时取消最早的下载.
            while (downloads.size() >= MAX_DOWNLOADS) {
                PictureDownloader d = downloads.get(0);
                pendingUrls.remove(d.getUrl());
                d.cancel();
                downloads.remove(0);
            }
            downloads.add(dl);
        }

        private void removeDownload(String url) {
            for (PictureDownloader d : downloads) {
                if (url.equals(d.getUrl())) {
                    // Breaking right after the removal avoids a ConcurrentModificationException
                    // from the for-each iterator; only the first match is removed.
                    downloads.remove(d);
                    break;
                }
            }
        }

        private void deleteRecursive(File fileOrDirectory) {
            // Deletes the children of a directory, emptying subdirectories before deleting them,
            // but keeps the given directory itself.
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    if (child.isDirectory()) deleteRecursive(child);
                    child.delete();
                }
            }
        }

        private void createCacheDir() {
            // Cached pictures go in pic_cache under the external cache directory; picCacheDir is
            // set only when that directory exists or was just created.
            String imagePathTemp = PlayerActivity.this.getExternalCacheDir().getAbsolutePath()+"/pic_cache/";
            File imageDir = new File(imagePathTemp);
            if (imageDir.mkdir() || imageDir.isDirectory()) {
                picCacheDir = imagePathTemp;
            }
            // Emptying the directory at construction means no picture survives from an earlier
            // run.
            deleteRecursive(imageDir);
        }

        /**
         * Returns the power-of-two factor for BitmapFactory. Halving continues only while both
         * halved sides stay above the request; for a 7680×4320 image and a 1920×1080 screen, the
         * halves are 3840 and 2160, so the factor becomes 2, and the loop stops there because
         * 2160/2 is not above 1080.
         */
        public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // 获取图片的原始宽高
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // 判断应该进行缩放的比例
            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = height / 2;
                final int widthRatio = width / 2;

                while (((heightRatio / inSampleSize) > reqHeight)
                        && ((widthRatio / inSampleSize) > reqWidth)) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        public Bitmap decodeSampled(String filename) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the bounds, the factor is chosen against the display size,
            // and the second pass decodes the scaled bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            DisplayMetrics dm = PlayerActivity.this.getResources().getDisplayMetrics();
            options.inSampleSize = calculateSampleSize(options, dm.widthPixels, dm.heightPixels);
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(filename, options);
        }

        @Override
        public void seek(double time) {
            // Seeks are dropped while a local key seek is in progress, so remote requests cannot
            // fight the user.
            if (remoteControlling) {
                Log.d("MFPlay-Splash","MyFlintVideo, remote is controlling, cancel seek");
                return;
            }

            Log.d("MFPlay-Splash","MyFlintVideo, seek to " + time);
            Message msg = new Message();
            msg.what = 5;
            // The time is truncated to an int for arg1, so 12.9 is sent as 12.
            msg.arg1 = (int) time;
            handler.sendMessage(msg);
        }

        public void setCurrentTime(double time) {
            Log.d("MFPlay-Splash","MyFlintVideo, set current time to " + time);
        }

        @Override
        public double getCurrentTime() {
            // Returns the VideoView position in milliseconds, or 0 unless playing or prepared.
            int currTime = 0;
            if(playing || prepared) {
                currTime = videoView.getCurrentPosition();
            }
            Log.d("MFPlay-Splash","MyFlintVideo, get current time: " + currTime);
            return currTime;
        }

        @Override
        public synchronized void loadPic() {
            Log.d("MFPlay-Splash","MyFlintVideo, loadPic!");

            String myUrl = getUrl();
            // if pic is showing, don't process the same url request.
            if ((mediaType == TYPE_PIC)
                    && imageLayout.isShown()
                    && currentPicUrl.equals(myUrl)) {
                Log.d("MFPlay-Splash", "pic is showing:" + currentPicUrl);
                return;
            }
            mediaType = TYPE_PIC;

            currentPicUrl = myUrl;
            Log.d("MFPlay-Splash", "MyFlintVideo, loadPic url:" + myUrl);
            // The cache file is named after the MD5 of the URL, so the same URL always maps to the
            // same file.
            String cacheName = MfLinkUtils.md5(myUrl);
            String cacheFile = picCacheDir + cacheName;
            Log.d("MFPlay-Splash", "MyFlintVideo, loadPic cacheFile:" + cacheFile);
            File picFile = new File(cacheFile);

            // A cached file is decoded directly and posts message 18. A file that fails to decode,
            // including by running out of memory, is deleted and downloaded again.
            if (picFile.exists()) {
                PlayerActivity.this.handler.sendEmptyMessage(19);
                try {
                    picture = decodeSampled(cacheFile);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (picture != null) {
                    Log.d("MFPlay-Splash", "pic is cached:" + myUrl);
                    PlayerActivity.this.handler.sendEmptyMessage(18);
                    return;
                }
                picFile.delete();
            }

            // A URL that is already downloading is not requested twice; its completion will post
            // the result.
            if (pendingUrls.contains(myUrl)) {
                Log.d("MFPlay-Splash", "pic is loading:" + myUrl);
                return;
            }

            PlayerActivity.this.handler.sendEmptyMessage(19);
            pendingUrls.add(myUrl);
            PictureDownloader dl = new PictureDownloader(myUrl, cacheFile, this);
            enqueueDownload(dl);
            new Thread(dl).start();
        }

        @Override
        public void loadMusic() {
            Log.d("MFPlay-Splash","MyFlintVideo, loadMusic!");
            // Only records the type and posts message 2; playback itself starts later from the
            // handler.
            mediaType = TYPE_MUSIC;
            PlayerActivity.this.handler.sendEmptyMessage(2);
        }

        @Override
        public double getVolume() {
            double currVolume = volume;
            Log.d("MFPlay-Splash","MyFlintVideo, get volume: " + currVolume);
            return currVolume;
        }

        @Override
        public boolean isMuted() {
            boolean isMute = muted;
            Log.d("MFPlay-Splash","MyFlintVideo, check if is muted: " + (isMute ? "yes" : "no"));
            return isMute;
        }

        @Override
        public void load() {
            Log.d("MFPlay-Splash","MyFlintVideo, load!");
            mediaType = TYPE_VIDEO;
            PlayerActivity.this.handler.sendEmptyMessage(2);
        }

        @Override
        public void notifyEvent(String type, String description) {
            Log.d("MFPlay-Splash",String.format( "notify events: type: %s, description: %s", type, description));
            super.notifyEvent(type, description);

            // Each event is also broadcast to all receivers as a media status message built from
            // getStatus(type), and the event type becomes the reporter's play state.
            String mediaStatus = getStatus(type).toJson();
            MediaStatusMessageBuilder mediaStatusMessageBuilder = new MediaStatusMessageBuilder();
            mediaStatusMessageBuilder.putExtra("payload", mediaStatus);
            MFLinkChannelServer.sendImMessage("~mflinkplayer", "*:*",mediaStatusMessageBuilder.toJson());
            dlnaReporter.setPlayState(type);
        }

        @Override
        public void pause() {
            Log.d("MFPlay-Splash","MyFlintVideo, pause!");
            PlayerActivity.this.handler.sendEmptyMessage(3);
        }

        @Override
        public void playExternal(JSONObject jobj) {
        	// The JSON parameters travel in msg.obj to the handler.
        	Message msg = new Message();
        	msg.what = 20;
        	msg.obj = jobj;
        	Log.d("MFPlay-Splash"," playExternalVideo execut playExternal ");
        	handler.sendMessage(msg);
        }


        @Override
        public void play() {
            Log.d("MFPlay-Splash","MyFlintVideo, play!");
            PlayerActivity.this.handler.sendEmptyMessage(4);
        }

        @Override
        public void showItem(String clientId) {
        	Message msg = new Message();
        	msg.what = 22;
        	msg.obj = clientId;
        	handler.sendMessage(msg);
        }

        @Override
        public void stop(JSONObject jobj) {
            Log.d("MFPlay-Splash","MyFlintVideo, stop!");
            PlayerActivity.this.handler.sendEmptyMessage(7);
        }

        /**
         * Called on the downloader thread.
         */
        @Override
        public synchronized void onPictureDownloaded(String downloadUrl, String filename) {
            removeDownload(downloadUrl);
            // Don't process if media is not PIC.
            if ((mediaType != TYPE_PIC) || (!imageControl.isShown())) {
                pendingUrls.remove(downloadUrl);
                return;
            }
            // 已过期的下载.
            if (!downloadUrl.equals(getUrl())) {
                pendingUrls.remove(downloadUrl);
            } else {
                // A missing file clears picture, and message 18 is still posted so the handler can
                // react to the failure.
                if (! new File(filename).exists()) {
                    Log.d("MFPlay-Splash", "MyFlintVideo, onPictureDownloaded, download pic failed:" + downloadUrl);
                    picture = null;
                } else {
                    try {
                        picture = decodeSampled(filename);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                pendingUrls.remove(downloadUrl);
                PlayerActivity.this.handler.sendEmptyMessage(18);
            }
        }

        @Override
        public void setVolume(double level) {
            Log.d("MFPlay-Splash","MyFlintVideo, set volume to " + level);
            // Clamps to 0.0–1.0, for example 1.3 becomes 1.0. Zero means muted with a restore
            // level of 0.01, and message 6 applies the result.
            volume = level;
            if (level <= 0.0) {
                volume = 0.0;
            } else if (level >= 1.0) {
                volume = 1.0;
            }
            if (volume == 0.0) {
                muted = true;
                lastVolume = 0.01;
            } else {
                muted = false;
            }

            PlayerActivity.this.handler.sendEmptyMessage(6);
        }

        @Override
        public void setMuted(boolean isMute) {
            // Muting saves the current level, raised to at least 0.01, so unmuting from 0.004
            // restores 0.01 rather than near silence.
            if (isMute) {
                lastVolume = volume;
                if (lastVolume < 0.01) {
                    lastVolume = 0.01;
                }
                volume = 0;
                muted = true;
            } else {
                volume = lastVolume;
                muted = false;
            }
            PlayerActivity.this.handler.sendEmptyMessage(6);
        }
    }

    /**
     * Implemented by VideoBridge; PictureDownloader calls it once per run with the URL and the
     * resulting path.
     */
    public interface PictureCallback {
        public void onPictureDownloaded(String downloadUrl, String filename);

    }

    /**
     * Downloads one picture over HTTP to a cache path on its own thread and then reports through
     * the callback. cancel() sets a flag that the copy loop checks after each read.
     */
    public class PictureDownloader implements Runnable{
        String url;
        String cachePath;
        boolean cancelled;
        PictureCallback callback;

        public PictureDownloader(String url, String cachePath, PictureCallback callback) {
            this.url = "";
            this.cachePath = "";
            cancelled = false;
            this.url = url;
            this.cachePath = cachePath;
            this.callback = callback;
        }

        public void cancel() {
            cancelled = true;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns the absolute cache path on success, or an empty string for a malformed URL, an
         * I/O error or a cancelled download.
         */
        public String download(String url, String cacheFile) {
            URL picUrl;
            try {
                picUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }
            try {
                HttpURLConnection conn = (HttpURLConnection)picUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                File cache = new File(cacheFile);
                FileOutputStream fos = new FileOutputStream(cache);
                // Copies in 1 KB chunks, stopping as soon as cancelled is seen.
                byte[] buf = new byte[1024];
                int r = 0;
                while ((r = is.read(buf)) != -1) {
                    if (cancelled) break;
                    fos.write(buf, 0, r);
                }
                fos.close();
                is.close();
                // A cancelled download deletes its partial file so a truncated picture is never
                // cached.
                if (cancelled) {
                    cache.delete();
                    return "";
                }
                return cache.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public void run() {
            // An empty URL ends the run without calling the callback; every other run reports,
            // even after a failure or a cancel.
            if (url.equals("")) return;
            String filename = download(url, cachePath);
            callback.onPictureDownloaded(url, filename);
        }
    }

    // Inner class definitions.
    private class VolumeHideTask extends TimerTask {
        @Override
        public void run() {
            // Runs once, 3 s after startVolumeTimer, and posts message 10 to the handler.
            PlayerActivity.this.handler.sendEmptyMessage(10);
        }
    }

    /**
     * Posts message 12 on every tick, carrying the seeking flag as "isSeeking" in the message
     * data.
     */
    private class ProgressTask extends TimerTask {
        private boolean seeking;

        public ProgressTask(boolean isSeeking) {
            this.seeking = isSeeking;
        }

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 12;
            Bundle data = new Bundle();
            data.putBoolean("isSeeking", seeking);
            msg.setData(data);
            PlayerActivity.this.handler.sendMessage(msg);
        }
    }

    /**
     * Posts message 11 on every one-second tick of the speed timer.
     */
    private class SpeedTask extends TimerTask {
        @Override
        public void run() {
            PlayerActivity.this.handler.sendEmptyMessage(11);
        }
    }

    /**
     * Runs once after the key-hold delay and applies one step: up or down changes the volume by
     * volumeStep through setVolume, which clamps it, while left or right commits seekTarget. It
     * runs on the Timer thread and reaches the UI only through the bridge's handler messages.
     */
    private class KeyRepeatTask extends TimerTask {
        private int keyCode;

        public KeyRepeatTask(int keyDownCode) {
            this.keyCode = keyDownCode;
        }

        @Override
        public void run() {
            // Reopens local seeking and clears the pending key before acting.
            PlayerActivity.this.seekAllowed = true;
            PlayerActivity.this.pendingKeyCode = -1;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    PlayerActivity.this.remoteControlling = false;
                    double step = 0.0;
                    if (PlayerActivity.this.volumeStep < 0) {
                        PlayerActivity.this.volumeStep = 0.01;
                    }
                    double volume = videoBridge.getVolume();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        step = PlayerActivity.this.volumeStep;
                        volume += step;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        step = -PlayerActivity.this.volumeStep;
                        volume += step;
                    }
                    videoBridge.setVolume(volume);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // remoteControlling is cleared first, because seek drops requests while it is
                    // set.
                    PlayerActivity.this.remoteControlling = false;
                    videoBridge.seek(PlayerActivity.this.seekTarget);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Moves seekTarget by 1000 ms per run, back for rewind and forward for fast-forward, clamped
     * to 0 through the VideoView duration; for example, 500 ms minus 1000 gives 0.
     */
    private class SeekTask extends TimerTask {
        private int keyCode;

        public SeekTask(int keyDownCode) {
            this.keyCode = keyDownCode;
        }

        @Override
        public void run() {
            int target = 0;
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                target = PlayerActivity.this.seekTarget - 1000;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                target = PlayerActivity.this.seekTarget + 1000;
            }
            if (target < 0) {
                target = 0;
            }
            if (target > PlayerActivity.this.videoView.getDuration()) {
                target = PlayerActivity.this.videoView.getDuration();
            }
            PlayerActivity.this.seekTarget = target;
        }
    }

    /**
     * Runs once on its Timer thread and starts the floating overlay service with the saved URL and
     * style.
     */
    private class FloatingStartTask extends TimerTask {

        private String url;
        private String style;

        public FloatingStartTask(String url, String style) {
            this.url = url;
            this.style = style;
        }

        @Override
        public void run() {
            startFloatingService(url, style);
        }
    }
}
