/*
 * Process-wide settings object mirrored to settings.json. Its fields are public and set directly,
 * and nothing reaches the file until saveFile. readFromFile accepts a missing or partial file and
 * leaves empty strings and zeros.
 */
package am.imsdk.model;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-wide settings, kept in "settings.json".
 */
public final class IMAppSettings {
	private static IMAppSettings sInstance;

	public String mAppKey = "";
	public String mLastLoginCustomUserID = "";
	public String mLastLoginPassword = "";
	public String mOneKeyLoginCustomUserID = "";
	public String mOneKeyLoginPassword = "";
	public long mSetupID;
	public int mClientDataVersion;

	public static synchronized IMAppSettings getInstance() {
		if (sInstance == null) {
			sInstance = new IMAppSettings();
		}
		return sInstance;
	}

	/**
	 * Replaces the shared settings with fresh defaults.
	 */
	public static synchronized IMAppSettings newInstance() {
		// Callers that already hold the object from getInstance keep the old one; only later calls
		// see the new one.
		sInstance = new IMAppSettings();
		return sInstance;
	}

	public void readFromFile() {
		JSONObject json = DTFileTool.readJSON("settings.json");
		// optString and optLong give an empty string and 0 for absent keys, so files without some
		// keys still load.
		mAppKey = json.optString("appKey");
		mLastLoginCustomUserID = json.optString("lastLoginCustomUserID");
		mLastLoginPassword = json.optString("lastLoginPassword");
		mOneKeyLoginCustomUserID = json.optString("oneKeyLoginCustomUserID");
		mOneKeyLoginPassword = json.optString("oneKeyLoginPassword");
		mSetupID = json.optLong("setupID");
		mClientDataVersion = json.optInt("clientDataVersion");
	}

	public void saveFile() {
		JSONObject json = new JSONObject();
		try {
			json.put("appKey", mAppKey);
			json.put("lastLoginCustomUserID", mLastLoginCustomUserID);
			json.put("lastLoginPassword", mLastLoginPassword);
			json.put("oneKeyLoginCustomUserID", mOneKeyLoginCustomUserID);
			json.put("oneKeyLoginPassword", mOneKeyLoginPassword);
			json.put("setupID", mSetupID);
			json.put("clientDataVersion", mClientDataVersion);
		} catch (JSONException e) {
			DTLog.e("IMAppSettings.saveFile: " + e);
		}
		DTFileTool.writeJSON("settings.json", json);
	}

	/**
	 * Always true; no stored switch exists.
	 */
	public boolean getAutoLogin() {
		return true;
	}
}
