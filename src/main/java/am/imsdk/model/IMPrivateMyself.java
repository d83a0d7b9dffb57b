/*
 * Singleton for the current user, whose file name is built from mCustomUserID. reinit must
 * therefore set the ID before readFromFile or saveFile, or they touch another user's file. Login
 * actions fill in the UID and password and save them. The login status lives only in memory, and
 * every change to it is broadcast.
 */
package am.imsdk.model;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.session.IMFacade;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself.LoginStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user: custom user ID, UID, password and profile, kept in "myself_<customUserID>.json",
 * and the login status (not saved).
 */
public final class IMPrivateMyself {
	private static IMPrivateMyself sInstance;

	private String mCustomUserID = "";
	private long mUID;
	private String mPassword = "";
	private String mNickname = "";
	private String mMainPhotoFileID = "";
	private LoginStatus mLoginStatus = LoginStatus.None;

	public static synchronized IMPrivateMyself getInstance() {
		if (sInstance == null) {
			sInstance = new IMPrivateMyself();
		}
		return sInstance;
	}

	/**
	 * Takes the session's custom user ID and clears the rest; the login status is kept.
	 */
	public void reinit() {
		// The login status is not touched, so a reinit by itself posts no status notification.
		mCustomUserID = IMFacade.getCustomUserID();
		mUID = 0;
		mPassword = "";
		mNickname = "";
		mMainPhotoFileID = "";
	}

	public void readFromFile() {
		JSONObject json = DTFileTool.readJSON(fileName());
		// The custom user ID is not stored inside the file; it comes from the file name.
		mUID = json.optLong("uid");
		mPassword = json.optString("password");
		mNickname = json.optString("nickname");
		mMainPhotoFileID = json.optString("mainPhotoFileID");
	}

	public void saveFile() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", mUID);
			json.put("password", mPassword);
			json.put("nickname", mNickname);
			json.put("mainPhotoFileID", mMainPhotoFileID);
		} catch (JSONException e) {
			DTLog.e("IMPrivateMyself.saveFile: " + e);
		}
		DTFileTool.writeJSON(fileName(), json);
	}

	private String fileName() {
		// For example, the ID example-user gives myself_example-user.json.
		return "myself_" + mCustomUserID + ".json";
	}

	public long getUID() {
		return mUID;
	}

	public void setUID(long uid) {
		mUID = uid;
	}

	public String getCustomUserID() {
		return mCustomUserID;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		// null is stored as an empty string, so the saved record never holds null.
		mPassword = password == null ? "" : password;
	}

	public LoginStatus getLoginStatus() {
		return mLoginStatus;
	}

	/**
	 * On a change, posts "IMLoginStatusUpdated" with the old status.
	 */
	public void setLoginStatus(LoginStatus status) {
		LoginStatus old = mLoginStatus;
		// Setting the same status twice posts nothing.
		if (status == old) {
			return;
		}
		mLoginStatus = status;
		DTNotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", old);
	}

	public boolean isLogined() {
		return mLoginStatus == LoginStatus.Logined;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getMainPhotoFileID() {
		return mMainPhotoFileID;
	}
}
