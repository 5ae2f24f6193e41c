/*
 * Loads the native JniLinkServer library when the class initializes and runs the native link
 * server on its own thread. A class-wide flag allows only one such thread at a time, and
 * LinkServerRunner clears that flag when the native call returns.
 */
package tv.dorvafen.mfstarter.utils;

public class JniLinkServer{
	static boolean mIsRunning = false;
	static String serverArgs = "";

	static {
		System.loadLibrary("JniLinkServer");
	}
	public native int runLinkServer(String args);
	public native String getDeviceDescription();
	public native int getLinkServerVersion();
	
	public int startLinkServer(String args) {
		serverArgs = args;
		synchronized (JniLinkServer.class) {
			if(!mIsRunning) {
				mIsRunning = true;
				new Thread(new LinkServerRunner(this)).start();
			}
		}
		return 0;
	}
}
