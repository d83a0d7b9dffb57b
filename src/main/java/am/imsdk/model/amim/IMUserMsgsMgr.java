/*
 * Caches the current user's messages in the unsent, sent and received maps inherited from
 * IMBaseMsgsMgr, and falls back to each message's JSON record on a miss. Each getter looks in
 * memory first, then reads the record and caches it. Only then does it make a new message, which
 * is put in the map but not saved. moveUnsentToSent re-files a message when the server assigns its
 * ID.
 */
package am.imsdk.model.amim;

import am.dt.lib.app.env.DTAppEnv;
import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.session.IMFacade;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The current user's messages in memory: unsent keyed "<to>_<clientSendTime>", sent and
 * received keyed by message ID. Made anew when the user or the data path changes.
 */
@SuppressWarnings("unchecked")
public final class IMUserMsgsMgr extends IMBaseMsgsMgr {
	private static IMUserMsgsMgr sInstance;
	private final String mPath = DTAppEnv.getDataPath();

	public static synchronized IMUserMsgsMgr getInstance() {
		// Compares the inherited mUID and the data path captured when this manager was made. After
		// a login change or a path change, the next call drops every cached message.
		if (sInstance == null || sInstance.mUID != IMPrivateMyself.getInstance().getUID()
				|| !sInstance.mPath.equals(DTAppEnv.getDataPath())) {
			sInstance = new IMUserMsgsMgr();
		}
		return sInstance;
	}

	/**
	 * The unsent message from memory or its record, else a new pending one from this user.
	 */
	public IMUserMsg getUnsentUserMsg(String toCustomUserID, long clientSendTime) {
		// The map key and the record key share "<to>_<clientSendTime>", matching
		// IMUserMsg.recordKey for an unsent message.
		String key = toCustomUserID + "_" + clientSendTime;
		IMUserMsg msg = get(mMapBaseMsgsUnsent, key, "u_" + key);
		if (msg == null) {
			// A new pending message is cached but has no record until its saveFile is called.
			msg = new IMUserMsg();
			msg.mStatus = 1;
			msg.mToCustomUserID = toCustomUserID;
			msg.mFromCustomUserID = IMFacade.getCustomUserID();
			msg.mFromUID = mUID;
			msg.mClientSendTime = clientSendTime;
			mMapBaseMsgsUnsent.put(key, msg);
		}
		return msg;
	}

	/**
	 * The sent message from memory or its record, else a new one with only the ID.
	 */
	public IMUserMsg getSentUserMsg(long msgID) {
		return getByID(mMapBaseMsgsSent, "s_", msgID, false);
	}

	/**
	 * The received message from memory or its record, else a new one with only the ID.
	 */
	public IMUserMsg getRecvUserMsg(long msgID) {
		return getByID(mMapBaseMsgsRecv, "r_", msgID, true);
	}

	private IMUserMsg getByID(HashMap<Object, Object> map, String recordPrefix, long msgID, boolean isRecv) {
		IMUserMsg msg = get(map, msgID, recordPrefix + msgID);
		if (msg == null) {
			msg = new IMUserMsg();
			msg.mIsRecv = isRecv;
			msg.mMsgID = msgID;
			// Sent messages come from this user. A received message's sender stays 0 until the
			// caller fills it in.
			msg.mFromUID = isRecv ? 0 : mUID;
			map.put(msgID, msg);
		}
		return msg;
	}

	private static IMUserMsg get(HashMap<Object, Object> map, Object key, String recordKey) {
		IMUserMsg msg = (IMUserMsg) map.get(key);
		if (msg == null) {
			JSONObject json = DTFileTool.readJSON(IMUserMsg.recordName(recordKey));
			// An empty object is taken to mean there is no record, so the caller makes a new
			// message.
			if (json.length() != 0) {
				msg = IMUserMsg.fromJSON(json);
				map.put(key, msg);
			}
		}
		return msg;
	}

	/**
	 * Moves a message that got its ID from unsent to sent, in memory and on disk.
	 */
	public void moveUnsentToSent(IMUserMsg msg) {
		String key = msg.mToCustomUserID + "_" + msg.mClientSendTime;
		mMapBaseMsgsUnsent.remove(key);
		// The u_ record is removed before saving because, with a nonzero mMsgID, saveFile writes
		// the s_ record instead. mMsgID must already be set, or the message is saved under u_
		// again.
		IMUserMsg.removeRecord("u_" + key);
		mMapBaseMsgsSent.put(msg.mMsgID, msg);
		msg.saveFile();
	}

	public void removeUnsentUserMsg(String toCustomUserID, long clientSendTime) {
		// Drops only the cached message; the record file is not touched.
		mMapBaseMsgsUnsent.remove(toCustomUserID + "_" + clientSendTime);
	}
}
