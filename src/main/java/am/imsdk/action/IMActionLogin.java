/*
 * Holds at most one shared login attempt. create replaces it; the caller sets the type, IDs and
 * password; execute sends one request over IMSocket and, except for Reconnect, arms a timeout.
 * Whichever of the response and the timeout comes first ends the action through done or failed,
 * and mOver makes the other a no-op. done saves the credentials to IMPrivateMyself and
 * IMAppSettings before it sets Logined.
 */
package am.imsdk.action;

import am.dt.lib.app.env.DTAppEnv;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.session.IMFacade;
import am.imsdk.socket.IMSocket;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself.LoginStatus;

import java.util.HashMap;

/**
 * The one login in progress: register, login, one-key login, auto-login or reconnect. It asks
 * the server once the socket is connected. Success posts IMActionLogin_done; failure posts
 * IMActionUserLogin_failed with the reason, or, for an auto-login or reconnect,
 * IMActionLogin_failed with whether another place logged in.
 */
public final class IMActionLogin {
	public enum IMActionLoginType {
		None, PureRegister, PureLogin, OneKeyLogin, AutoLogin, Reconnect
	}

	private static IMActionLogin sInstance;

	public long timeout;
	public long uid;
	public String customUserID = "";
	public String appKey = "";
	private String mPassword = "";
	private IMActionLoginType mType = IMActionLoginType.None;
	/**
	 * Set once the action ends or is replaced. done and failed return early when it is already
	 * true.
	 */
	private boolean mOver;

	/**
	 * Replaces the shared action; the one it replaces is over. An action that ends is no longer
	 * the shared one.
	 */
	public static void create() {
		if (sInstance != null) {
			// A replaced action's pending response and timeout are ignored from then on.
			sInstance.mOver = true;
		}
		sInstance = new IMActionLogin();
	}

	public static IMActionLogin getInstance() {
		return sInstance;
	}

	public void setType(IMActionLoginType type) {
		mType = type;
	}

	public IMActionLoginType getType() {
		return mType;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public boolean isOver() {
		return mOver;
	}

	/**
	 * A reconnect waits for the connection as long as it takes; the others fail after the timeout
	 * (15 s when it is 0 or less).
	 */
	public void execute() {
		// Only user-started logins show Logining; auto-login and reconnect leave the status as it
		// is.
		if (mType == IMActionLoginType.PureRegister || mType == IMActionLoginType.PureLogin || mType == IMActionLoginType.OneKeyLogin) {
			IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.Logining);
		}
		// AutoLogin and Reconnect use the plain login op, like PureLogin.
		String op = mType == IMActionLoginType.PureRegister ? "register" : mType == IMActionLoginType.OneKeyLogin ? "onekey" : "login";
		// autoRegister is 1 only for PureLogin, so only that type lets the server register an
		// unknown ID.
		IMSocket.getInstance().request(new IMSocket.Callback() {
			public void onResponse(HashMap<String, String> response) {
				if (IMSocket.isOK(response)) {
					done(response);
				} else {
					failed(response.get("error"));
				}
			}
		}, "op", op, "cid", customUserID, "pwd", mPassword, "autoRegister", mType == IMActionLoginType.PureLogin ? "1" : "0");
		if (mType != IMActionLoginType.Reconnect) {
			// A timeout of 0 or less means 15 s, and 10 means 10000 ms. The timer is never
			// cancelled, so a late firing just meets mOver.
			DTAppEnv.postDelayed((timeout > 0 ? timeout : 15) * 1000, new Runnable() {
				public void run() {
					failed("timeout");
				}
			});
		}
	}

	private void done(HashMap<String, String> response) {
		if (mOver) {
			return;
		}
		mOver = true;
		// A newer create may already have replaced the shared action, and that newer one must
		// stay.
		if (sInstance == this) {
			sInstance = null;
		}
		IMAppSettings settings = IMAppSettings.getInstance();
		if (mType == IMActionLoginType.OneKeyLogin) {
			// One-key login returns credentials chosen by the server. They become the session's
			// custom user ID and are also kept in their own settings fields.
			customUserID = response.get("cid");
			mPassword = response.get("pwd");
			if (!customUserID.equals(IMFacade.getCustomUserID())) {
				IMFacade.setCustomUserIDWithoutLogout(customUserID);
			}
			settings.mOneKeyLoginCustomUserID = customUserID;
			settings.mOneKeyLoginPassword = mPassword;
		}
		uid = Long.parseLong(response.get("uid"));
		IMPrivateMyself.getInstance().setUID(uid);
		IMPrivateMyself.getInstance().setPassword(mPassword);
		IMPrivateMyself.getInstance().saveFile();
		settings.mLastLoginCustomUserID = customUserID;
		settings.mLastLoginPassword = mPassword;
		settings.mSetupID = Long.parseLong(response.get("setupID"));
		settings.saveFile();
		IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.Logined);
		DTNotificationCenter.getInstance().postNotification("IMActionLogin_done");
	}

	private void failed(String error) {
		if (mOver) {
			return;
		}
		mOver = true;
		if (sInstance == this) {
			sInstance = null;
		}
		// A failed reconnect keeps an existing Logined status; any other status falls back to
		// None.
		if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logined) {
			IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
		}
		if (mType == IMActionLoginType.AutoLogin || mType == IMActionLoginType.Reconnect) {
			DTNotificationCenter.getInstance().postNotification("IMActionLogin_failed", Boolean.FALSE);
		} else {
			DTNotificationCenter.getInstance().postNotification("IMActionUserLogin_failed", error);
		}
	}
}
