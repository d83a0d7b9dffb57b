/*
 * Hands out one IMUserChatMsgHistory per peer for the current user, reading each conversation's
 * file only on its first request. getInstance discards the cache when the UID or the data path
 * differs from the ones captured at construction, so a previous user's histories are not returned.
 */
package am.imsdk.model.im;

import am.dt.lib.app.env.DTAppEnv;
import am.imsdk.model.IMPrivateMyself;

import java.util.HashMap;

/**
 * The current user's conversations, read once each. Made anew when the user or the data path
 * changes.
 */
public final class IMUserMsgHistoriesMgr {
	private static IMUserMsgHistoriesMgr sInstance;
	private final long mUID = IMPrivateMyself.getInstance().getUID();
	private final String mPath = DTAppEnv.getDataPath();
	private final HashMap<String, IMUserChatMsgHistory> mHistories = new HashMap<>();

	public static synchronized IMUserMsgHistoriesMgr getInstance() {
		if (sInstance == null || sInstance.mUID != IMPrivateMyself.getInstance().getUID()
				|| !sInstance.mPath.equals(DTAppEnv.getDataPath())) {
			sInstance = new IMUserMsgHistoriesMgr();
		}
		return sInstance;
	}

	public IMUserChatMsgHistory getUserChatMsgHistory(String customUserID) {
		// The constructor reads the file, so later calls return the same object, including any
		// unsaved changes.
		return mHistories.computeIfAbsent(customUserID, IMUserChatMsgHistory::new);
	}
}
