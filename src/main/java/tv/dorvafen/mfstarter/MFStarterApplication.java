/*
 * Sets up process-wide state when the application starts. It stores itself in a static reference,
 * creates the RtcEventHandler, and puts the application context in Globals if none is set there
 * yet. It initialises LeanCloud in the main process, and starts MFStarterService plus the
 * receiver's timer unless they already run or the device is a domy device. The RTC engine is not
 * built here: initRtcEngine builds it later and passes it the handler made in onCreate.
 */
package tv.dorvafen.mfstarter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVOSCloud;

import io.agora.rtc.RtcEngine;

import java.util.concurrent.atomic.AtomicReference;

import tv.dorvafen.mfstarter.audio.RtcEventHandler;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFReceiver;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class MFStarterApplication extends Application {
	private static AtomicReference<MFStarterApplication> sInstance = new AtomicReference<MFStarterApplication>();
	/**
	 * Static, so once set it stops a second start of the service from this process.
	 */
	private static boolean sServiceStarted = false;

	private RtcEngine rtcEngine = null;
	private RtcEventHandler eventHandler = null;

	/**
	 * Synchronized, with a null check, so repeated or concurrent calls build one engine; a later
	 * call with a different appId changes nothing.
	 */
	public synchronized void initRtcEngine(String appId)

	{

		if (rtcEngine == null) {

			rtcEngine = RtcEngine.create(this, appId, eventHandler);

			rtcEngine.monitorHeadsetEvent(true);

			rtcEngine.monitorConnectionEvent(true);

			rtcEngine.monitorBluetoothHeadsetEvent(true);

			rtcEngine.enableHighPerfWifiMode(true);

		}

	}

	/**
	 * Returns null until initRtcEngine has run.
	 */
	public RtcEngine getRtcEngine()

	{

		return rtcEngine;

	}

	public RtcEventHandler getEventHandler()
	{
		return eventHandler;
	}

	@Override
	public void onCreate() {
		Logger.d("MFLink-Application", "onCreate begin");
		super.onCreate();
		sInstance.set(this);
		rtcEngine = null;
		eventHandler = new RtcEventHandler(this);
		// An existing context in Globals is left unchanged; only a missing one is filled in.
		if (Globals.getContext() == null) {
			Context context = getApplicationContext();
			if (context != null) {
				Globals.setContext(context);
			}
		}

		// Initialise LeanCloud once, in the main process only.
		if (getApplicationInfo().packageName.equals(
				MfLinkUtils.getCurrentProcessName(getApplicationContext()))
				&& !Globals.networkReady) {
			Logger.d("MFLink-Application", "init leancloud in MFStarterApplication");

			AVOSCloud.initialize(
					getApplicationContext(),
					"YOUR_LEANCLOUD_APP_ID",
					"YOUR_LEANCLOUD_APP_KEY");
			// Set after initialisation so the networkReady check above skips a repeat call.
			Globals.networkReady = true;
		}

		// The service is skipped if this process already started it or if it reports itself
		// running.
		if (!sServiceStarted && !MFStarterService.isRunning()) {
			if (MfLinkUtils.isDomyDevice()) { // Don't start service for domy.
				Logger.d("MFLink-Application", "Don't start MFStarterService for domy!");
			} else {
				sServiceStarted = true;
				Intent service = new Intent(getApplicationContext(), MFStarterService.class);
				getApplicationContext().startService(service);
				MFReceiver.startTimerService(getApplicationContext());
			}
		}
		Logger.d("MFLink-Application", "onCreate end");
	}
}
