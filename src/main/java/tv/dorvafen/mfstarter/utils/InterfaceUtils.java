/*
 * Static entry points that return int status codes and let other code show notes, start or stop
 * danmaku, set the music volume, check whether an app id is allowed and report sender connections.
 * Most of them return 0 and return a negative code when no context or service is available. The
 * danmaku and sender calls act on service objects that the services register through the setters.
 * launchReceiver runs a LauncherChecker on a background thread. The checker compares the installed
 * package with an apk downloaded into the files dir. It then opens AlertDialogActivity with a
 * state extra of 0, 1 or 2, or installs the apk directly when debugging is enabled.
 */
package tv.dorvafen.mfstarter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import cn.trinea.android.common.util.PackageUtils;
import cn.trinea.android.common.util.ShellUtils;

import java.io.File;

import tv.dorvafen.mfstarter.activity.AlertDialogActivity;
import tv.dorvafen.mfstarter.service.FloatingService;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.ReceiverAppManager;

public class InterfaceUtils {

    private static final String TAG = "MFLink-InterfaceUtils";

    /**
     * Both stay null until the matching setter is called, and the danmaku and sender methods test
     * them before use.
     */
    private static MFStarterService mStarterService = null;
    private static FloatingService mFloatingService = null;

    /**
     * One checker is shared by all calls, so the install flags set by a check pass are still there
     * for a later install pass.
     */
    private static LauncherChecker mLauncherChecker = null;

    // Checks the installed launcher against a downloaded apk and prompts for or performs the install.
    static class LauncherChecker implements Runnable {
        private Context context = null;
        private String fileName = null;
        private String apkName = null;
        private String packageName = null;
        /**
         * The modes chosen through setState: 0 runs the check pass and 1 runs the install pass.
         */
        private final int stateCheck = 0;
        private final int stateInstall = 1;
        private volatile boolean running = false;
        private int state = stateCheck;

        private final int stateIdle = 0;
        private final int stateRetry = 1;
        private final int stateDone = 2;

        /**
         * Set by a check pass when the downloaded apk has a newer versionCode than the installed
         * one; a later install pass reads the flag and clears it.
         */
        private boolean needInstallLauncher = false;
        private boolean needInstallOther = false;

        public LauncherChecker(Context context, String fileName, String apkName, String packageName) {
            this.context = context;
            this.fileName = fileName;
            this.apkName = apkName;
            this.packageName = packageName;
            this.running = false;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            boolean exist = false;
            running = true;
            // The downloaded apk is expected directly under the app's private files dir, under
            // fileName.
            String apkPath = context.getFilesDir().getPath() + "/" + fileName;
            if (state == stateCheck) {
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, and that leaves exist false.
                try {
                    context.getPackageManager()
                            .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    exist = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                boolean download = false;
                File apk = new File(apkPath);
                if (apk.exists()) {
                    download = true;
                }

                // Four cases: not installed and no apk opens dialog state 0; not installed with an
                // apk opens dialog state 1, or installs at once in debug mode; installed with an
                // apk compares versions; installed without an apk does nothing.
                if (!exist) {
                    if (!download) {
                        Logger.d(TAG, "MFLinkLauncher not installed and no update downloaded");

                        Intent intent = new Intent(context, AlertDialogActivity.class);
                        intent.putExtra("state", 0);
                        intent.putExtra("apkPath", apkPath);
                        intent.putExtra("apkName", apkName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Logger.d(TAG, "MFLinkLauncher not installed but update downloaded");

                        if (!Globals.debugEnabled) {
                            Intent intent = new Intent(context, AlertDialogActivity.class);
                            intent.putExtra("state", 1);
                            intent.putExtra("apkPath", apkPath);
                            intent.putExtra("apkName", apkName);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            File apkFile = new File(apkPath);
                            // Makes the private file readable by everyone so that an installer
                            // running in another process can open it.
                            apkFile.setReadable(true, false);
                            Log.i(TAG, "LauncherChecker: Try to install " + apkPath);

                            if (Globals.getContext() == null) {
                                Logger.e(TAG, "context is null");
                            } else {
                                // A non-system app uses PackageUtils.install without root and
                                // MfLinkUtils.installApk with root; a system app always uses
                                // installApk and passes whatever the root check returns.
                                if (!PackageUtils.isSystemApplication(Globals.getContext())) {
                                    if (!ShellUtils.checkRootPermission())
                                        PackageUtils.install(Globals.getContext(), apkPath);
                                    else
                                        MfLinkUtils.installApk(apkPath, ShellUtils.checkRootPermission());
                                } else {
                                    boolean isRoot = ShellUtils.checkRootPermission();
                                    MfLinkUtils.installApk(apkPath, isRoot);
                                }
                            }
                        }
                    }
                } else {
                    if (download) {
                        // app is exist, check version
                        int oldVersion = 0;
                        try {
                            oldVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        PackageInfo newAppPackageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                        // A null archive info, which happens when the apk cannot be parsed, counts
                        // as version 0. The comparison then fails and the file is deleted. With 12
                        // installed, a downloaded 15 sets a flag, while a downloaded 12 is
                        // deleted.
                        int newVersion = newAppPackageInfo != null ? newAppPackageInfo.versionCode : 0;
                        if (oldVersion < newVersion) {
                            Logger.d(TAG, "MFLinkLauncher installed and update downloaded, need to install");

                            // Only the launcher and native player file names map to a flag; any
                            // other file name sets neither, so no later install pass acts on it.
                            if(fileName.equals(Globals.linkLauncherApkName)) {
                                needInstallLauncher = true;
                            } else if(fileName.equals(Globals.nativePlayerApkName)) {
                                needInstallOther = true;
                            }
                        } else {
                            Logger.d(TAG, "MFLinkLauncher installed and update is out of date");
                            apk.delete();
                        }
                    }
                }
            } else if (state == stateInstall
                    && (fileName.equals(Globals.linkLauncherApkName) && needInstallLauncher
                    || fileName.equals(Globals.nativePlayerApkName) && needInstallOther)) {
                // The flag is cleared before prompting or installing, so a repeated install pass
                // will not act on the same download twice.
                if(fileName.equals(Globals.linkLauncherApkName) && needInstallLauncher) {
                    Logger.d(TAG, fileName + " need install: " + needInstallLauncher);
                    needInstallLauncher = false;
                } else if(fileName.equals(Globals.nativePlayerApkName) && needInstallOther) {
                    Logger.d(TAG, fileName + " need install: " + needInstallOther);
                    needInstallOther = false;
                }

                if (!Globals.debugEnabled) {
                    Intent intent = new Intent(context, AlertDialogActivity.class);
                    intent.putExtra("state", 2);
                    intent.putExtra("apkPath", apkPath);
                    intent.putExtra("apkName", apkName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else{
                    File apkFile = new File(apkPath);
                    // Checks again that the file exists, since it may have been removed after the
                    // check pass.
                    if (apkFile.exists()) {
                        apkFile.setReadable(true, false);
                        Log.i(TAG, "LauncherChecker: Try to install " + apkPath);
                        if (Globals.getContext() == null) {
                            Logger.e(TAG, "context is null");
                        } else {
                            // Unlike the check pass, here a non-system app, or any app without
                            // root, goes through PackageUtils.install; only a system app with root
                            // uses installApk.
                            if (!PackageUtils.isSystemApplication(Globals.getContext()) || !ShellUtils.checkRootPermission()) {
                                PackageUtils.install(Globals.getContext(), apkPath);
                            } else {
                                boolean isRoot = ShellUtils.checkRootPermission();
                                MfLinkUtils.installApk(apkPath, isRoot);
                            }
                        }
                    }
                }
            }
            running = false;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Synchronized so that two callers cannot both create a checker or both start a thread for it.
     */
    private static synchronized void checkLauncher(Context context, int state) {
        if (context == null) {
            return;
        }

        // The context is captured only on the first call; later calls reuse the checker with that
        // first context.
        if (mLauncherChecker == null) {
            mLauncherChecker = new LauncherChecker(context, Globals.linkLauncherApkName, Globals.linkLauncherName,
                    Globals.linkLauncherPackage);
        }
        if (!mLauncherChecker.isRunning()) {
            mLauncherChecker.setState(state);
            // Marked running before the thread starts, so a second call made before run begins
            // sees it busy and starts nothing.
            mLauncherChecker.running = true;
            new Thread(mLauncherChecker).start();
        }
    }

    public static void setMFStarterService(MFStarterService service) {
        mStarterService = service;
    }

    public static void setFloatingService(FloatingService service) {
        mFloatingService = service;
    }

    /**
     * Passes the request to MFStarterService's static method and returns its result unchanged.
     */
    public static int showToast(String text, int duration) {
        Logger.d(TAG, "showToast, note: " + text + ", durType: " + duration);
        return MFStarterService.showToastNote(text, duration);
    }

    public static int showAlertDialog(String text) {
        Logger.d(TAG, "showAlertDialog, note: " + text);
        return MFStarterService.showAlertNote(text);
    }


    public static int launchDanmaku() {
        Logger.d(TAG, "launchDanmaku");

        Context context = Globals.getContext();
        if (context == null) {
            Logger.e(TAG, "launchDanmaku failed! context is null");
            return -1;
        }

        // When no service has registered yet, the service is started with the startFlintDanmaku
        // extra instead. The returned 0 means only that the request was issued.
        if (mStarterService == null) {
            Logger.d(TAG, "mStarterService is null. start it.");

            Intent intent = new Intent(context, MFStarterService.class);
            intent.putExtra("startFlintDanmaku", true);
            context.startService(intent);
        } else {
            mStarterService.startDanmaku();
        }

        return 0;
    }

    public static int stopDanmaku(int type) {
        Logger.d(TAG, "stopDanmaku");

        // Returns -1 when no service has registered, since there is nothing to stop.
        if (mStarterService == null) {
            Logger.d(TAG, "mStarterService is null");
            return -1;
        } else {
            mStarterService.stopDanmaku(type);
        }

        return 0;
    }

    public static int setSystemVolume(String volume) {
        Logger.d(TAG, "setSystemVolume");
        Context context = Globals.getContext();
        if (context == null) {
            Logger.e(TAG, "setSystemVolume failed! context is null");
            return -1;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return -2;
        }

        // volume is a fraction of the stream maximum: with a maximum of 15, "0.5" gives round(7.5)
        // = 8. Text that is not a number makes parseFloat throw NumberFormatException out of this
        // method.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.e(TAG, String.format("music stream max volume: %d", maxVolume));
        // A null or empty volume changes nothing and still returns 0.
        if (volume != null && !volume.isEmpty()) {
            int setVolume = Math.round(maxVolume * Float.parseFloat(volume));
            Log.e(TAG, String.format("set volume: %s, cast to: %d", volume, setVolume));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_SHOW_UI);
        }

        return 0;
    }


    public static int launchReceiver(String args) {
        Logger.d(TAG, "launchReceiver");

        Context context = Globals.getContext();
        if (context == null) {
            Logger.e(TAG, "launchReceiver failed! context is null");
            return -1;
        }

        // args is not used. The checker runs in check mode, and 0 is returned even when a check is
        // already running and nothing new starts.
        checkLauncher(context, 0);

        return 0;
    }

    /**
     * This method and the ones after it up to restartLinkServer only read the context and return
     * 0; their arguments are not used.
     */
    public static int stopReceiver() {
        Logger.d(TAG, "stopReceiver");

        Globals.getContext();

        return 0;
    }

    public static int launchNativePlayer(String args) {
        Logger.d(TAG, "launchNativePlayer");

        Globals.getContext();

        return 0;
    }

    public static int launchNativePlayerforDLNA(String args) {
        Logger.d(TAG, "launchNativePlayerforDLNA");

        Globals.getContext();
        return 0;
    }

    public static int stopNativePlayer() {
        Logger.d(TAG, "stopNativePlayer");

        Globals.getContext();

        return 0;
    }

    public static int restartLinkServer(int port) {
        Logger.d(TAG, "restartLinkServer");
        Globals.getContext();
        return 0;
    }

    public static int isAppRegistered(String appid, String pkgname) {
        Logger.d(TAG, "isAppRegistered, appId: " + appid + ", appUrl: " + pkgname);

        // Returns 1 only when the manager exists and allows appid; pkgname is only logged.
        if (ReceiverAppManager.getInstance(null) != null) {
            if (ReceiverAppManager.getInstance(null).isAppAllowed(appid))
                return 1;
        }
        return 0;
    }

    public static int senderConnected() {
        Logger.d(TAG, "senderConnected");

        // Without a registered floating service the event is dropped, and 0 is still returned.
        if (mFloatingService != null) {
            mFloatingService.onUserConnected();
        }
        return 0;
    }

    public static int senderDisconnected() {
        Logger.d(TAG, "senderDisconnected");

        if (mFloatingService != null) {
            mFloatingService.onUserDisconnected();
        }
        return 0;
    }
}
