/*
 * Thin wrapper over android.util.Log that fixes one tag for debug, warning and error lines.
 */
package tv.dorvafen.flint;

import android.util.Log;

public class Logger {
	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void w(String msg) {
		Log.w(tag, msg);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}
}
