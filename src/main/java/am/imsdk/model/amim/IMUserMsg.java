/*
 * Holds one chat message and stores it as one JSON record per message in the current user's
 * folder. toJSON and fromJSON use the same keys, so a saved record read back with fromJSON
 * rebuilds every field except mShowMsgTime. content() reads a file message's fileID and duration
 * out of mContent. The record's name depends on mIsRecv, mMsgID and the recipient, so a message
 * that gets an ID must be saved again and its old record removed; IMUserMsgsMgr.moveUnsentToSent
 * does both.
 */
package am.imsdk.model.amim;

import am.dt.lib.app.env.DTAppEnv;
import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message between this user and another. Times are in seconds. Its record is
 * "u<myUID>/msg_r_<msgID>.json" when received, "msg_s_<msgID>" when sent, else
 * "msg_u_<to>_<clientSendTime>".
 */
public final class IMUserMsg {
	/**
	 * Records store a type by name(), and the chat adapter uses ordinal() as the row view type, so
	 * adding a constant adds a view type.
	 */
	public enum UserMsgType {
		Normal, Unit, Audio, Photo, NormalFileText, Video, File, System, IMSDKFriendRequest,
		IMSDKAgreeToFriendRequest, IMSDKRejectToFriendRequest, IMSDKBlacklist, IMSDKNotice,
		IMSDKNoticeFileText, IMSDKGroupNoticeBeAdded, IMSDKGroupNoticeBeRemoved, Custom, CustomFileText,
		CustomViewText, CustomViewFileText
	}

	public long mClientSendTime;
	public long mServerSendTime;
	/** The server's ID, 0 until sent. */
	public long mMsgID;
	public long mFromUID;
	public long mToUID;
	public String mContent = "";
	public String mToCustomUserID = "";
	public String mFromCustomUserID = "";
	public UserMsgType mUserMsgType = UserMsgType.Normal;
	public boolean mIsRecv;
	/** 1 pending, 0 sent, -1 failed. */
	public int mStatus;
	public JSONObject mExtraData = new JSONObject();
	private boolean mShowMsgTime;

	public long getToUID() {
		return mToUID;
	}

	public long getFromUID() {
		return mFromUID;
	}

	public String getFileID() {
		return content().optString("fileID");
	}

	public long getAudioDuration() {
		return content().optLong("duration");
	}

	/**
	 * Parses mContent on every call. Content that is not a JSON object yields an empty object, so
	 * getFileID gives "" and getAudioDuration gives 0 instead of throwing.
	 */
	private JSONObject content() {
		try {
			return new JSONObject(mContent);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * Overwrites the record that recordKey picks at this moment, so saving before and after the
	 * message gets an ID writes two different files.
	 */
	public void saveFile() {
		DTFileTool.writeJSON(recordName(recordKey()), toJSON());
	}

	public void removeFile() {
		removeRecord(recordKey());
	}

	private String recordKey() {
		// Received messages go by ID, and sent ones go by ID once it is nonzero. Anything else
		// goes by recipient and client time; for example, to "p" at 1700 gives "u_p_1700".
		return mIsRecv ? "r_" + mMsgID : mMsgID != 0 ? "s_" + mMsgID : "u_" + mToCustomUserID + "_" + mClientSendTime;
	}

	static String recordName(String key) {
		// The name is relative to the data path and starts with the logged-in UID, so each user's
		// records are kept apart.
		return "u" + IMPrivateMyself.getInstance().getUID() + "/msg_" + key + ".json";
	}

	static void removeRecord(String key) {
		// The result of delete() is ignored, so a missing record is not an error.
		new File(DTAppEnv.getDataPath(), recordName(key)).delete();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// A JSONException is only logged, and the partly filled object is still returned.
		try {
			json.put("clientSendTime", mClientSendTime);
			json.put("serverSendTime", mServerSendTime);
			json.put("msgID", mMsgID);
			json.put("fromUID", mFromUID);
			json.put("toUID", mToUID);
			json.put("content", mContent);
			json.put("to", mToCustomUserID);
			json.put("from", mFromCustomUserID);
			json.put("type", mUserMsgType.name());
			json.put("isRecv", mIsRecv);
			json.put("status", mStatus);
			json.put("extraData", mExtraData);
		} catch (JSONException e) {
			DTLog.e("IMUserMsg.toJSON: " + e);
		}
		return json;
	}

	public static IMUserMsg fromJSON(JSONObject json) {
		IMUserMsg msg = new IMUserMsg();
		msg.mClientSendTime = json.optLong("clientSendTime");
		msg.mServerSendTime = json.optLong("serverSendTime");
		msg.mMsgID = json.optLong("msgID");
		msg.mFromUID = json.optLong("fromUID");
		msg.mToUID = json.optLong("toUID");
		msg.mContent = json.optString("content");
		msg.mToCustomUserID = json.optString("to");
		msg.mFromCustomUserID = json.optString("from");
		try {
			// A missing type gives "Normal". A name that is not in the enum is logged and leaves
			// the field's default, Normal.
			msg.mUserMsgType = UserMsgType.valueOf(json.optString("type", "Normal"));
		} catch (IllegalArgumentException e) {
			DTLog.e("IMUserMsg.fromJSON: " + e);
		}
		msg.mIsRecv = json.optBoolean("isRecv");
		msg.mStatus = json.optInt("status");
		JSONObject extra = json.optJSONObject("extraData");
		// Without an extraData object, the message keeps the empty object it was created with.
		if (extra != null) {
			msg.mExtraData = extra;
		}
		return msg;
	}

	/** Not saved. */
	public void setShowMsgTime(boolean show) {
		mShowMsgTime = show;
	}

	public boolean isShowMsgTime() {
		return mShowMsgTime;
	}

	public IMUserMsg getUserChatMessage() {
		return this;
	}

	public long getServerSendTime() {
		return mServerSendTime;
	}

	public long getClientSendTime() {
		return mClientSendTime;
	}

	public String getSendStatusChangedNotificationKey() {
		// Built from the recipient and client time, as the unsent key is, so it stays the same
		// after the message gets its server ID.
		return "IMUserMsgSendStatus_" + mToCustomUserID + "_" + mClientSendTime;
	}
}
