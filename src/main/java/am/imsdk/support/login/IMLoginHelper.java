/*
 * Posts the recent-contacts notification after a login. The getInstance call there builds the list
 * for the new user, because the old instance no longer matches the UID.
 */
package am.imsdk.support.login;

import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;

/**
 * Runs after a login: the lists that show the user's recent contacts are told to show the
 * logged-in user's.
 */
public final class IMLoginHelper {
	public static void onLoginSuccess(Context context) {
		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
	}
}
