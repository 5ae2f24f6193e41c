/*
 * Runs the native link server with the shared static arguments until the native call returns. It
 * then clears the running flag under the same class lock, so startLinkServer can start it again.
 */
package tv.dorvafen.mfstarter.utils;

import android.util.Log;

class LinkServerRunner implements Runnable {
	final JniLinkServer server;
	LinkServerRunner(JniLinkServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		Log.i("JNI", "runLinkServer start args = " + JniLinkServer.serverArgs);
		server.runLinkServer(JniLinkServer.serverArgs);
		synchronized (JniLinkServer.class) {
			JniLinkServer.mIsRunning = false;
		}
		Log.w("JNI", "runLinkServer stop");
	}
}
