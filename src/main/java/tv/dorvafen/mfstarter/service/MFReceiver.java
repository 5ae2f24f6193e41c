/*
 * Broadcast receiver that reacts to boot, vendor, alarm and app-defined actions. It starts or
 * stops MFStarterService, sets the music volume, restarts the link server, runs launcher update
 * checks and starts or stops danmaku. A repeating alarm, armed once through startTimerService,
 * rebroadcasts the START_SERVICE action about every ten seconds, so the service is started again
 * whenever it is not running. The alarm, the registered service and the two install flags are
 * static and shared across receiver instances. The install flags carry a finding from a state-0
 * launcher check to a later state-1 check, and LauncherChecker does its file and package work on
 * its own thread.
 */
package tv.dorvafen.mfstarter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import cn.trinea.android.common.util.PackageUtils;
import cn.trinea.android.common.util.ShellUtils;

import java.io.File;

import tv.dorvafen.mfstarter.activity.AlertDialogActivity;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

/**
 * 
 * 接收系统广播
 * 
 */
public class MFReceiver extends BroadcastReceiver {
	/**
	 * Kept so that cancelTimerService cancels the same PendingIntent that was scheduled.
	 */
	private static PendingIntent alarmIntent = null;
	private static AlarmManager alarmManager = null;
	/**
	 * Registered through setStarterService; while it is null, START_DANMAKU starts the service
	 * with an extra instead of calling it.
	 */
	private static MFStarterService mStarterService = null;
	/**
	 * Stops startTimerService from scheduling twice; only cancelTimerService clears it.
	 */
	private static boolean timerStarted = false;
	private LauncherChecker launcherChecker;
	/**
	 * Set by a state-0 check that finds a downloaded APK newer than the installed package, and
	 * cleared by the state-1 check that then offers or performs the install. launcherNeedsInstall
	 * is for the launcher APK and launcherUpdateNeedsInstall for the native player APK.
	 */
	public static boolean launcherNeedsInstall = false;
	public static boolean launcherUpdateNeedsInstall = false;
	/**
	 * modeFirst and modeSecond are the values of the RESTART_LINKSERVER "mode" extra; stateFirst
	 * and stateSecond are the values of the CHECK_LAUNCHER "state" extra.
	 */
	private final int modeFirst = 0;
	private final int modeSecond = 1;
	private final int stateFirst = 0;
	private final int stateSecond = 1;

	private final int levelZero = 0;
	private final int levelOne = 1;
	private final int levelTwo = 2;

	public static void setStarterService(MFStarterService starterService){
		mStarterService = starterService;
	}

	public static void startTimerService(Context context) {
		Logger.i("MFLink-Receiver", "invokeTimerPOIService wac called..");
		if (timerStarted) {
			Logger.i("MFLink-Receiver", "invokeTimerPOIService wac had called already.");
			return;
		}

		// The flag is set even on a partner box, where no alarm is scheduled, so later calls
		// return early there too.
		timerStarted = true;
		if(MfLinkUtils.isPartnerBoxDevice()){
			Logger.d("MFLink-Receiver", "Don't start alarmManager for globex");
		} else {
			// Built from the same action with request code 0, so cancelTimerService cancels the
			// alarm through the stored reference.
			alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent("tv.dorvafen.mfstarter.action.START_SERVICE"), 0);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				// The first broadcast fires at the current time and then roughly every 10000 ms;
				// the system may shift inexact alarms, and RTC_WAKEUP wakes the device for them.
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10000, alarmIntent); // 10秒触发一次 
			}
		}
	}

	/**
	 * 取消定时器
	 * @param context
	 */
	public static void cancelTimerService(Context context){
		Logger.i("MFLink-Receiver","cancleAlarmManager to start ");  
		// If no alarm was ever scheduled, only the flag is reset.
		if (alarmManager !=null) {  
			alarmManager.cancel(alarmIntent);  
		}  
		timerStarted = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// On boot a partner TV only logs and still reaches the box check, so it also starts the
		// service and the timer; only a partner box skips both.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Logger.i("MFLink-Receiver",
					"System reboot completed,start MFLink server.......");
			if(MfLinkUtils.isPartnerTvDevice()){
				Logger.i("MFLink-Receiver",
						"System reboot completed but Acme device don't start MFLink Server.");
			}
			if(MfLinkUtils.isPartnerBoxDevice()){
				Logger.d("MFLink-Receiver", "Don't start MFStarterService for globex");
			} else {
				if (!MFStarterService.isRunning()) {
					context.startService(new Intent(context, MFStarterService.class));
					MFReceiver.startTimerService(context);
				}
			}
		} else if ("com.tpv.intent.action.DANDAN_TV".equalsIgnoreCase(intent.getAction())) {
			Logger.i("MFLink-Receiver",
					"Acme started,start MFLink server.......");
			// The start and the timer are both skipped while the service runs, so only the call
			// that starts the service arms the timer.
			if (!MFStarterService.isRunning()) {
				context.startService(new Intent(context, MFStarterService.class));
				MFReceiver.startTimerService(context);
			}
		} else if ("com.tpv.ETHNET_WIFI.STATUS".equalsIgnoreCase(intent.getAction())) {
			Logger.d("MFLink-Receiver", "Acme started,start MFLink server.......");
			// A missing "status" extra counts as true.
			boolean networkStatus = intent.getBooleanExtra("status", true);
			Logger.d("MFLink-Receiver", "Acme net work status changed, status : " + networkStatus);
			MfLinkUtils.setForceWifiOn(networkStatus);
		} else if ("tv.dorvafen.mfstarter.action.START_SERVICE".equals(intent.getAction())) {
			Logger.i("MFLink-Receiver", "Receive ACTION_START_SERVICE, " +
					"start MFLink server service.......");
			// The alarm's rebroadcast lands here. A running service is left alone, and on a
			// partner box the service starts without the floating-service extra.
			if (!MFStarterService.isRunning()) {
				Intent starterIntent = new Intent(context, MFStarterService.class);
				if(MfLinkUtils.isPartnerBoxDevice()){
					Logger.i("MFLink-Receiver", "do not start floating service");
				} else {
					starterIntent.putExtra("startFloatingService", true);
				}
				context.startService(starterIntent);
			}
		} else if ("android.tv.dorvafen.mfstarter.action.SET_VOLUME".equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (null != audioManager) {
				// The "level" extra is a fraction of the maximum given as text; with a maximum of
				// 15, level "0.5" gives Math.round(7.5) = 8.
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				Logger.e("MFLink-Receiver", String.format("music stream max volume: %d", maxVolume));
				Bundle extras = intent.getExtras();
				if (null != extras) {
					String volLevel = extras.getString("level");
					if (null != volLevel && !volLevel.isEmpty()) {
						// Float.parseFloat throws NumberFormatException for non-numeric text, and
						// nothing here catches it.
						float vol = Float.parseFloat(volLevel);
						int castVol = Math.round(vol * maxVolume);
						Logger.e("MFLink-Receiver", String.format("received broadcast set volume: %s, cast to: %d", volLevel, castVol));
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, castVol, AudioManager.FLAG_SHOW_UI);
					}
				}
			}
		} else if("android.tv.dorvafen.mfstarter.action.RESTART_LINKSERVER".equals(intent.getAction())){
			Bundle extras = intent.getExtras();
			if(extras!=null){
				// getInt returns 0 when "mode" is absent, so a missing mode acts as modeFirst.
				int modeValue = extras.getInt("mode");
				// Mode 0 always kills the cast daemon, then starts the service only if it is not
				// running.
				if(modeValue == modeFirst){
					MFStarterService.killCastDaemon(true);
					if (!MFStarterService.isRunning()) {
						Logger.d("MFLink-Receiver", "start MFStarterService");
						context.startService(new Intent(context, MFStarterService.class));
					}
				} else if(modeValue == modeSecond){
					if(!MFStarterService.isRunning()) {
						MFStarterService.killCastDaemon(true);
						Logger.d("MFLink-Receiver", "start MFStarterService");
						context.startService(new Intent(context, MFStarterService.class));
					} else {
						Logger.d("MFLink-Receiver", "start MFStarterService over again");
						MFStarterService.shouldRestart = true;
					}
				}
			}
		} else if("android.tv.dorvafen.mfstarter.action.CHECK_LAUNCHER".equals(intent.getAction())){
			if(MfLinkUtils.isPartnerBoxDevice()){
				Logger.i("MFLink-Receiver", "do not check launcher for globex");
			} else {
				Bundle extras = intent.getExtras();
				if(extras!=null) {
					// A missing "state" extra reads as 0, which is stateFirst.
					int state = extras.getInt("state");
					// Created once per receiver instance, with the launcher APK file, display and
					// package names from Globals.
					if (launcherChecker == null) {
						launcherChecker = new LauncherChecker(context, Globals.linkLauncherApkName, Globals.linkLauncherName, Globals.linkLauncherPackage);
					}
					// running is set here, before the thread starts, so a second broadcast
					// arriving before run() begins does not launch another checker. A broadcast
					// that arrives while a check is in progress is dropped along with its state.
					if (launcherChecker.isRunning() == false) {
						launcherChecker.setState(state);
						launcherChecker.running = true;
						Thread launcherCheckerThread = new Thread(launcherChecker);
						launcherCheckerThread.start();
					}
				}
			}
		}else if("tv.dorvafen.mfstarter.action.START_DANMAKU".equals(intent.getAction())){
			Logger.i("MFLink-Receiver", "received broadcast: tv.dorvafen.mfstarter.action.START_DANMAKU");
			// With no registered service, the danmaku start is passed on through the
			// "startFlintDanmaku" extra of a service start.
			if (mStarterService == null) {
				Logger.d("MFLink-Receiver", "mStarterService is null. start it.");
				Intent starterIntent = new Intent(context, MFStarterService.class);
				starterIntent.putExtra("startFlintDanmaku", true);
				context.startService(starterIntent);
			} else {
				mStarterService.startDanmaku();
			}
		}else if("tv.dorvafen.mfstarter.action.STOP_DANMAKU".equals(intent.getAction())){
			Logger.i("MFLink-Receiver", "received broadcast: tv.dorvafen.mfstarter.action.STOP_DANMAKU");
			// Stopping needs a registered service; with none, this branch only logs.
			if (mStarterService == null) {
				Logger.d("MFLink-Receiver", "mStarterService is null");
			} else {
				mStarterService.stopDanmakuService();
			}
		} else {
			Logger.i("MFLink-Receiver", "received broadcast: " + intent.getAction());
			// Any other action first makes sure Globals holds the application context, and throws
			// if even that is null.
			if (Globals.getContext() == null) {
				Context appContext = context.getApplicationContext();
				if (appContext == null) {
					throw new NullPointerException("Null context!?!?!?");
				}
				Globals.setContext(appContext);
			}

			// The remaining start and stop logic runs only while Globals.verboseLogging is set.
			if (Globals.verboseLogging) {
				// Network type 9 starts the service whatever the Wi-Fi state. Otherwise the
				// service follows Wi-Fi: it is started when Wi-Fi is enabled and stopped in every
				// other state, including when no Wi-Fi manager is available.
				if (Globals.getNetworkType() == 9) {
					if (!MFStarterService.isRunning()) {
						context.startService(new Intent(context, MFStarterService.class));
					}
				} else {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					int wifiState = wifiManager == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
					if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
						if (!MFStarterService.isRunning()) {
							context.startService(new Intent(context, MFStarterService.class));
						}
					} else {
						if (MFStarterService.isRunning()) {
							context.stopService(new Intent(context, MFStarterService.class));
						}
					}
				}


			}
		}
	}
	/**
	 * Compares the installed package with an APK file named apkFileName in the app's files
	 * directory. A state-0 run records whether an update is needed, and prompts or installs when
	 * the package is missing. A state-1 run acts on an update that an earlier state-0 run
	 * recorded.
	 */
	class LauncherChecker implements Runnable {
		private Context context;
		/**
		 * volatile because onReceive reads it on the main thread while run() writes it on the
		 * checker thread.
		 */
		private volatile boolean running;
		private String apkFileName;
		private String apkDisplayName;
		private String packageName;
		private int state;

		public LauncherChecker(Context context, String apkName, String audkDisplayName, String pkgName) {
			this.context = context;
			this.apkFileName = apkName;
			this.apkDisplayName = audkDisplayName;
			this.packageName = pkgName;
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			running = true;
			String path = context.getFilesDir().getPath();   
			String fileName = apkFileName;                    
			// The APK is looked for at "<files dir>/<apkFileName>".
			String apkPath = path+"/"+ fileName;
			if(state == stateFirst){
				boolean install = false;
				boolean update = false;
				try {
					// Only whether the lookup succeeds matters here; NameNotFoundException means
					// the package is not installed.
					context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					install = true;
				} catch (NameNotFoundException e) {
					install = false;
					e.printStackTrace();
				}

				// Any file present at that path counts as a downloaded update.
				File file = new File(apkPath);
				if (!file.exists()) {
					update = false;
				} else {
					update = true;
				}

				// Not installed and no APK shows the dialog with state 0. Not installed but an APK
				// present shows the dialog with state 1 in release builds, and installs directly
				// when debugEnabled is set.
				if (install == false) {
					if (update == false) {
						Logger.d("MFLink-Receiver", "MFLinkLauncher not installed and no update downloaded");
						Intent alertActivityIntent = new Intent(context, AlertDialogActivity.class);
						alertActivityIntent.putExtra("state", 0);
						alertActivityIntent.putExtra("apkPath", apkPath);
						alertActivityIntent.putExtra("apkName", apkDisplayName);
						alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(alertActivityIntent);
					} else {
						Logger.d("MFLink-Receiver", "MFLinkLauncher not installed but update downloaded");
						if (!Globals.debugEnabled) {
							Intent alertActivityIntent = new Intent(context, AlertDialogActivity.class);
							alertActivityIntent.putExtra("state", 1);
							alertActivityIntent.putExtra("apkPath", apkPath);
							alertActivityIntent.putExtra("apkName", apkDisplayName);
							alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(alertActivityIntent);
						} else {
							File apkFile = new File(apkPath);
							// Made readable by all users, since the install reads it from this
							// app's private files directory.
							apkFile.setReadable(true, false);
							Logger.i("MFLink-Receiver", "LauncherChecker: Try to install " + apkPath);
							if (Globals.getContext() == null)
								Logger.e("MFLink-Receiver", "Context is null");
							else {
								// A system app with root permission installs through
								// MfLinkUtils.installApk; otherwise PackageUtils.install is used.
								if (PackageUtils.isSystemApplication(Globals.getContext()) && ShellUtils.checkRootPermission()) {
									MfLinkUtils.installApk(apkPath, true);
								} else {
									PackageUtils.install(Globals.getContext(), apkPath);
								}
							}
						}
					}
				} else {
					if (update == true) {
						int playVersionCode = 0;
						PackageManager pm = context.getPackageManager();
						try {
							// If this lookup fails, the installed version stays 0.
							playVersionCode = pm.getPackageInfo(packageName, 0).versionCode;
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
						PackageManager apkPm = context.getPackageManager();
						// An unreadable archive yields null, which leaves the file version at 0.
						PackageInfo apkInfo = apkPm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
						int apkVersionCode = 0;
						if (apkInfo != null) {
							apkVersionCode = apkInfo.versionCode;
						}
						// Only a strictly newer file is kept. With installed 12 and file 13 a flag
						// is set; with 13 and 13, or 13 and 12, the file is deleted. Which flag is
						// set depends on whether apkFileName is the launcher or the native player
						// APK; any other name sets neither.
						if (playVersionCode < apkVersionCode) {
							Logger.d("MFLink-Receiver", "MFLinkLauncher installed and update downloaded, need to install");
							if(apkFileName.equals(Globals.linkLauncherApkName)){
								launcherNeedsInstall = true;
							} else if(apkFileName.equals(Globals.nativePlayerApkName)){
								launcherUpdateNeedsInstall = true;
							}
						} else {
							Logger.d("MFLink-Receiver", "MFLinkLauncher installed and update is out of date");
							file.delete();
						}
					}
				}
			} else if(state ==stateSecond){
				// State 1 acts only if state 0 flagged this APK, and the flag is cleared first, so
				// each recorded update is offered once.
				if((apkFileName.equals(Globals.linkLauncherApkName) && launcherNeedsInstall) || (apkFileName.equals(Globals.nativePlayerApkName) && launcherUpdateNeedsInstall)){
					if(apkFileName.equals(Globals.linkLauncherApkName) && launcherNeedsInstall) {
						Logger.d("MFLink-Receiver", apkFileName +" need install: "+launcherNeedsInstall);
						launcherNeedsInstall = false;
					} else if(apkFileName.equals(Globals.nativePlayerApkName) && launcherUpdateNeedsInstall){
						Logger.d("MFLink-Receiver", apkFileName +" need install: "+launcherUpdateNeedsInstall);
						launcherUpdateNeedsInstall = false;
					}
					// Release builds show the dialog with state 2; debug builds install directly,
					// but only if the file still exists.
					if (!Globals.debugEnabled) {
						Intent alertActivityIntent = new Intent(context, AlertDialogActivity.class);
						alertActivityIntent.putExtra("state", 2);
						alertActivityIntent.putExtra("apkPath", apkPath);
						alertActivityIntent.putExtra("apkName", apkDisplayName);
						alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(alertActivityIntent);
					} else {
						File apkFile = new File(apkPath);
						if(apkFile.exists()){
							apkFile.setReadable(true, false);
							Logger.i("MFLink-Receiver", "LauncherChecker: Try to install " + apkPath);
							if (Globals.getContext() == null)
								Logger.e("MFLink-Receiver", "Context is null");
							else {
								if (PackageUtils.isSystemApplication(Globals.getContext()) && ShellUtils.checkRootPermission()) {
									MfLinkUtils.installApk(apkPath, true);
								} else {
									PackageUtils.install(Globals.getContext(), apkPath);
								}
							}
						}
					}
				}
			}
			// Cleared at the end so the next CHECK_LAUNCHER broadcast can start a new run.
			running = false;
		}

		/**
		 * Must be set before the thread starts; onReceive does so only while no run is in
		 * progress.
		 */
		public void setState(int state){
			this.state = state;
		}
	}
}
