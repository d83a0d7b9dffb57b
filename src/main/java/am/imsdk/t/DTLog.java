/*
 * Sends every message to Android's log under one tag, at debug, warning, info or error level; wi
 * logs at info level even though its name starts with w.
 */
package am.imsdk.t;

import android.util.Log;

public final class DTLog {
	private static final String TAG = "imsdk";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * A warning that is only informative: nothing went wrong.
	 */
	public static void wi(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
