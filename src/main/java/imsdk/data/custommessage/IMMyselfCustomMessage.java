/*
 * Sends a text either as a custom-view message or as an ordinary one, choosing the IMFacade call
 * by a flag.
 */
package imsdk.data.custommessage;

import am.imsdk.session.IMFacade;

import imsdk.data.IMMyself.OnActionListener;

public final class IMMyselfCustomMessage {
	/**
	 * Sends a text that the receiving chat list shows in the app's own view when isCustomView is
	 * true, else as a plain text.
	 */
	public static long sendText(boolean isCustomView, String text, String toCustomUserID, long timeout, OnActionListener listener) {
		// Both branches take the same text, receiver, timeout and listener; only the kind of
		// message differs.
		if (isCustomView) {
			return IMFacade.sendCustomViewText(text, toCustomUserID, timeout, listener);
		}
		return IMFacade.sendTextMessage(text, toCustomUserID, timeout, listener);
	}
}
