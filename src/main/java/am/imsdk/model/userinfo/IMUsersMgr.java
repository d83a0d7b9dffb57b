/*
 * Shares one IMPrivateUserInfo per UID; newInstance drops all cached profiles.
 */
package am.imsdk.model.userinfo;

import java.util.HashMap;

/**
 * Other users' profiles by UID.
 */
public final class IMUsersMgr {
	private static IMUsersMgr sInstance;
	private final HashMap<Long, IMPrivateUserInfo> mUsers = new HashMap<>();

	public static synchronized IMUsersMgr getInstance() {
		if (sInstance == null) {
			sInstance = new IMUsersMgr();
		}
		return sInstance;
	}

	/**
	 * Replaces the shared manager with an empty one.
	 */
	public static synchronized IMUsersMgr newInstance() {
		sInstance = new IMUsersMgr();
		return sInstance;
	}

	public synchronized IMPrivateUserInfo getUserInfo(long uid) {
		// Each UID gets one object, made on its first request, for as long as this manager is the
		// shared one.
		return mUsers.computeIfAbsent(uid, k -> new IMPrivateUserInfo());
	}
}
