/*
 * Static holder that the other SDK classes read. setContext must come before getProperties or
 * getDataPath, because both dereference the context. Properties load lazily, once per context.
 * postDelayed is the route the socket and the actions use to reach the main thread.
 */
package am.dt.lib.app.env;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's environment: its context, its name, its settings (assets/imsdk.properties) and the
 * folder that holds the SDK's saved data.
 */
public final class DTAppEnv {
	private static Context sContext;
	private static String sAppName = "";
	private static Properties sProperties;
	private static Handler sMainHandler;

	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
		// Dropping the cache makes the next getProperties read imsdk.properties from the new
		// context's assets.
		sProperties = null;
	}

	public static void setAppName(String appName) {
		sAppName = appName;
	}

	/**
	 * The app's settings from assets/imsdk.properties, empty when the file is missing.
	 */
	public static Properties getProperties() {
		if (sProperties == null) {
			sProperties = new Properties();
			try (InputStream in = sContext.getAssets().open("imsdk.properties")) {
				sProperties.load(in);
			} catch (Exception e) {
				am.imsdk.t.DTLog.w("no imsdk.properties: " + e);
			}
		}
		return sProperties;
	}

	/**
	 * Runs the task on the main thread after the delay.
	 */
	public static void postDelayed(long ms, Runnable runnable) {
		// The handler is remade when the main looper is no longer the one it was built on, so
		// posts never go to a stale looper.
		if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		sMainHandler.postDelayed(runnable, ms);
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The folder that holds this SDK's saved data, made when missing.
	 */
	public static String getDataPath() {
		// With the app name empty, this is the files folder itself. mkdirs' result is ignored, so
		// a folder that already exists is reused.
		File dir = new File(sContext.getFilesDir(), sAppName);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
