/*
 * Sends one passwd request and arms a timeout (15 s when the value is 0 or less). The first of the
 * response and the timeout ends the action, guarded by mOver. On success, the new password
 * replaces the saved one only where the changed ID matches the current user or the last login.
 */
package am.imsdk.action;

import am.dt.lib.app.env.DTAppEnv;
import am.imsdk.action.IMActionCallbacks.ActionDoneEndCallback;
import am.imsdk.action.IMActionCallbacks.ActionFailedCallback;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.socket.IMSocket;

import java.util.HashMap;

/**
 * Changes the user's password on the server; the user's saved password and last login take the
 * new one.
 */
public final class IMActionModifyPassword {
	public String customUserID = "";
	public String oldPassword = "";
	public String newPassword = "";
	public ActionFailedCallback failureCallback;
	public ActionDoneEndCallback successCallback;
	public long timeout;
	private boolean mOver;

	public void execute() {
		IMSocket.getInstance().request(new IMSocket.Callback() {
			public void onResponse(HashMap<String, String> response) {
				// A failure answer goes to failed, which does its own mOver check.
				if (!IMSocket.isOK(response)) {
					failed(response.get("error"));
					return;
				}
				if (mOver) {
					return;
				}
				mOver = true;
				// Changing another ID's password leaves the current user's saved password
				// untouched.
				if (customUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
					IMPrivateMyself.getInstance().setPassword(newPassword);
					IMPrivateMyself.getInstance().saveFile();
				}
				IMAppSettings settings = IMAppSettings.getInstance();
				if (customUserID.equals(settings.mLastLoginCustomUserID)) {
					settings.mLastLoginPassword = newPassword;
					settings.saveFile();
				}
				// Callbacks are optional; null ones are skipped.
				if (successCallback != null) {
					successCallback.onActionDoneEnd();
				}
			}
		}, "op", "passwd", "cid", customUserID, "old", oldPassword, "new", newPassword);
		DTAppEnv.postDelayed((timeout > 0 ? timeout : 15) * 1000, new Runnable() {
			public void run() {
				failed("timeout");
			}
		});
	}

	private void failed(String error) {
		if (mOver) {
			return;
		}
		mOver = true;
		if (failureCallback != null) {
			failureCallback.onActionFailed(error);
		}
	}
}
