/*
 * Gives apps static access to the signed-in user's credentials, login state, logout and sending,
 * forwarding every call unchanged to IMFacade, which owns that state. The nested interfaces are
 * the callback shapes IMFacade reports through: one-shot results for a single action, progress for
 * bitmap sends, auto-login and connection events, login-status transitions, and incoming texts and
 * bitmaps. IMMyselfListener joins the receive and connection callbacks with per-action results, so
 * an app can hear all of them through one object.
 */
package imsdk.data;

import am.imsdk.session.IMFacade;

import android.graphics.Bitmap;

/**
 * The user of this app, as the SDK's public API. Each call hands on to IMFacade.
 */
public final class IMMyself {
	/**
	 * ConnectionJobsTest expects registering to pass through None, Logining and Logined in turn,
	 * and logout to return to None.
	 */
	public enum LoginStatus {
		None, Logining, Logined, AutoLogining, Reconnecting
	}

	public interface OnActionListener {
		void onSuccess();

		void onFailure(String error);
	}

	public interface OnActionProgressListener {
		void onSuccess();

		/**
		 * @param progress from 0 to 1
		 */
		void onProgress(double progress);

		void onFailure(String error);
	}

	public interface OnAutoLoginListener {
		void onAutoLoginBegan();

		void onAutoLoginSuccess();

		void onAutoLoginFailure(boolean isOtherPlaceLogin);
	}

	public interface OnConnectionChangedListener {
		/**
		 * isOtherPlaceLogin is false for a dropped connection and true when the same user logged
		 * in elsewhere, as ConnectionJobsTest expects.
		 */
		void onDisconnected(boolean isOtherPlaceLogin);

		void onReconnected();
	}

	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus);
	}

	public interface OnReceiveTextListener {
		void onReceiveText(String text, String fromCustomUserID, long serverSendTime);

		void onReceiveSystemText(String text, long serverSendTime);
	}

	/**
	 * All three calls carry the message's ID, which ties the progress and the final bitmap to the
	 * announced message.
	 */
	public interface OnReceiveBitmapListener {
		void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long serverSendTime);
	}

	/**
	 * Hears every action's result, what arrives and the connection's changes.
	 */
	public interface IMMyselfListener extends OnReceiveTextListener, OnReceiveBitmapListener, OnConnectionChangedListener {
		void onActionSuccess(String actionType, long clientActionTime);

		void onActionFailure(String actionType, String error, long clientActionTime);
	}

	public static String getCustomUserID() {
		return IMFacade.getCustomUserID();
	}

	public static boolean setCustomUserID(String customUserID) {
		return IMFacade.setCustomUserID(customUserID);
	}

	public static String getPassword() {
		return IMFacade.getPassword();
	}

	public static boolean setPassword(String password) {
		return IMFacade.setPassword(password);
	}

	public static String getAppKey() {
		return IMFacade.getAppKey();
	}

	public static LoginStatus getLoginStatus() {
		return IMFacade.getLoginStatus();
	}

	public static void logout() {
		IMFacade.logout();
	}

	public static long sendText(String text, String toCustomUserID, long timeout, OnActionListener listener) {
		return IMFacade.sendTextMessage(text, toCustomUserID, timeout, listener);
	}

	public static long sendBitmap(Bitmap bitmap, String toCustomUserID, long timeout, OnActionProgressListener listener) {
		return IMFacade.sendBitmap(bitmap, toCustomUserID, timeout, listener);
	}
}
