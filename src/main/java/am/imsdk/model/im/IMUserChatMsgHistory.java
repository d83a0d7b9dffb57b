/*
 * Keeps one conversation as an ordered list of entry strings. The letter says which IMUserMsgsMgr
 * map holds the message, and the number is its key there. getUserMsg turns an entry back into the
 * message object, and the replace and remove methods change the entry and the manager together.
 * Changes stay in memory until saveFile.
 */
package am.imsdk.model.im;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation with one peer, oldest first, kept in "u<myUID>/history_<peer>.json". Entries are
 * "u<clientSendTime>" unsent, "s<msgID>" sent and "r<msgID>" received.
 */
public final class IMUserChatMsgHistory {
	private final String mPeer;
	private final String mFileName;
	private final ArrayList<String> mEntries = new ArrayList<>();

	IMUserChatMsgHistory(String peer) {
		mPeer = peer;
		// The path is fixed from the UID at construction. Instances come from
		// IMUserMsgHistoriesMgr, which is rebuilt when the user changes.
		mFileName = "u" + IMPrivateMyself.getInstance().getUID() + "/history_" + peer + ".json";
		JSONArray entries = DTFileTool.readJSON(mFileName).optJSONArray("entries");
		for (int i = 0; entries != null && i < entries.length(); i++) {
			mEntries.add(entries.optString(i));
		}
	}

	public void insertUnsentUserMsg(long clientSendTime) {
		add("u" + clientSendTime);
	}

	public void insertRecvUserMsg(long msgID) {
		add("r" + msgID);
	}

	private void add(String entry) {
		// Ignores a duplicate, such as a received message pushed twice.
		if (!mEntries.contains(entry)) {
			mEntries.add(entry);
		}
	}

	/**
	 * Turns the message's unsent entry into a sent one and moves it to sent in IMUserMsgsMgr.
	 */
	public void replaceUnsentUserMsgToSent(IMUserMsg userMsg) {
		int index = mEntries.indexOf("u" + userMsg.mClientSendTime);
		if (index >= 0) {
			// Keeps the entry's position, so the message stays where it was shown. userMsg.mMsgID
			// must already hold the server ID.
			mEntries.set(index, "s" + userMsg.mMsgID);
		}
		IMUserMsgsMgr.getInstance().moveUnsentToSent(userMsg);
	}

	public void removeUnsentUserMsgWithClientSendTime(long clientSendTime) {
		mEntries.remove("u" + clientSendTime);
		IMUserMsgsMgr.getInstance().removeUnsentUserMsg(mPeer, clientSendTime);
	}

	public IMUserMsg getUserMsg(int index) {
		String entry = mEntries.get(index);
		// Drops the one-letter prefix; for example, "s42" gives 42 and looks in the sent map. Any
		// letter other than u or s is read as received. index must lie in 0 to getCount()-1.
		long n = Long.parseLong(entry.substring(1));
		switch (entry.charAt(0)) {
		case 'u':
			// An unsent message is keyed by its recipient, which is this conversation's peer.
			return IMUserMsgsMgr.getInstance().getUnsentUserMsg(mPeer, n);
		case 's':
			return IMUserMsgsMgr.getInstance().getSentUserMsg(n);
		default:
			return IMUserMsgsMgr.getInstance().getRecvUserMsg(n);
		}
	}

	public int getCount() {
		return mEntries.size();
	}

	public void saveFile() {
		JSONObject json = new JSONObject();
		try {
			json.put("entries", new JSONArray(mEntries));
		} catch (JSONException e) {
			DTLog.e("IMUserChatMsgHistory.saveFile: " + e);
		}
		DTFileTool.writeJSON(mFileName, json);
	}

	public String getNewMsgNotificationKey() {
		return "IMUserChatMsgHistoryNew_" + mPeer;
	}
}
