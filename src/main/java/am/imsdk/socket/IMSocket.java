/*
 * Runs the request, answer and push protocol over the line-based DTSocket. request numbers each
 * line, stores its callback under that ID, and sends or queues it. onConnected sends the queue,
 * and onLine parses each incoming line, answering the matching callback or dispatching a push. A
 * pushed message is saved through IMUserMsgsMgr, added to the sender's history and to recent
 * contacts, and announced through DTNotificationCenter; photo and audio files are then fetched
 * with repeated download requests.
 */
package am.imsdk.socket;

import am.dt.lib.io.file.DTFileTool;
import am.dt.lib.io.socket.DTSocket;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSystemMessage;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

/**
 * The connection to the IM server. A line holds key=value fields, each value URL-encoded. A
 * request carries an id and an op, and its answer the same id with ok=1 or ok=0 and an error;
 * what the server pushes (messages, system texts, login conflict) carries push=kind instead.
 * Requests made while not connected wait for the connection.
 */
public final class IMSocket extends DTSocket {
	public interface Callback {
		void onResponse(HashMap<String, String> response);
	}

	private static IMSocket sInstance;
	private String mDomain = "";
	private String mSisDomain = "";
	private String mSisAddress = "";
	private String mAppKey = "";
	/**
	 * Incremented before use, so the first request ID is 1.
	 */
	private int mLastRequestID;
	/**
	 * Callbacks by request ID, removed when their answer arrives.
	 */
	private final HashMap<String, Callback> mCallbacks = new HashMap<>();
	/**
	 * Encoded lines waiting for a connection, sent in order by onConnected.
	 */
	private final ArrayList<String> mWaiting = new ArrayList<>();

	public static IMSocket getInstance() {
		if (sInstance == null) {
			sInstance = new IMSocket();
		}
		return sInstance;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public void setSisDomain(String sisDomain) {
		mSisDomain = sisDomain;
	}

	public void setSisAddress(String sisAddress) {
		mSisAddress = sisAddress;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	/**
	 * Connects to the address set last, dropping a connection made to an earlier one.
	 */
	public void start() {
		DTLog.d("IMSocket start: " + mDomain + " " + mAppKey);
		reconnect();
	}

	/**
	 * Connects with the built-in server settings.
	 */
	public void startDefault() {
		DTLog.d("IMSocket startDefault, sis: " + mSisDomain + " " + mSisAddress);
		start();
	}

	/**
	 * Sends a request of the given keys and values; the callback gets the answer on the main
	 * thread.
	 */
	public void request(Callback callback, String... keysAndValues) {
		// For example, with mLastRequestID at 6, request(cb, "op", "download", "fileID", "p1")
		// builds "id=7 op=download fileID=p1".
		String id = String.valueOf(++mLastRequestID);
		StringBuilder line = new StringBuilder("id=" + id);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Values are URL-encoded so spaces and '=' inside them don't break the split in
			// onLine. Keys are sent as they are, so they must hold neither. keysAndValues must
			// have an even length.
			line.append(' ').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		// The callback is registered before the line goes out, so the answer always finds it.
		mCallbacks.put(id, callback);
		if (getStatus() == DTSocketStatus.Connected) {
			send(line.toString());
		} else {
			mWaiting.add(line.toString());
			// Each call made while not connected calls connect() again; the queue keeps every
			// line.
			connect();
		}
	}

	public static boolean isOK(HashMap<String, String> response) {
		return "1".equals(response.get("ok"));
	}

	@Override
	protected void onConnected() {
		// Sent in request order, then cleared so each line goes out only once.
		for (String line : mWaiting) {
			send(line);
		}
		mWaiting.clear();
	}

	@Override
	protected void onLine(String line) {
		HashMap<String, String> fields = new HashMap<>();
		// Splitting on spaces works because values are encoded. URLDecoder also turns '+' back
		// into a space, which matches URLEncoder's output.
		for (String field : line.split(" ")) {
			int equals = field.indexOf('=');
			// Fields without '=' or with an empty key are dropped. A value may contain '=' because
			// only the first one splits the field.
			if (equals > 0) {
				fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String push = fields.get("push");
		// An id marks an answer even if push is also present. An unknown or already answered id is
		// ignored.
		if (fields.containsKey("id")) {
			Callback callback = mCallbacks.remove(fields.get("id"));
			if (callback != null) {
				callback.onResponse(fields);
			}
		} else if ("msg".equals(push)) {
			onReceiveUserMsg(fields);
		} else if ("system".equals(push)) {
			IMSystemMessage message = new IMSystemMessage();
			message.mContent = fields.get("content");
			// serverTime must be a decimal number, or Long.parseLong throws.
			message.mServerSendTime = Long.parseLong(fields.get("serverTime"));
			DTNotificationCenter.getInstance().postNotification("IMReceiveSystemText", message);
		} else if ("conflict".equals(push)) {
			DTNotificationCenter.getInstance().postNotification("LoginConflict");
		} else {
			DTLog.e("IMSocket unknown line: " + line);
		}
	}

	/**
	 * Keeps a message from another user in that user's conversation, then tells the app. A
	 * photo's or audio's file is fetched too.
	 */
	private void onReceiveUserMsg(HashMap<String, String> fields) {
		// getRecvUserMsg returns the cached or saved message for this ID, so a repeated push
		// overwrites the same object and record.
		IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getRecvUserMsg(Long.parseLong(fields.get("msgID")));
		userMsg.mFromCustomUserID = fields.get("from");
		userMsg.mToCustomUserID = fields.get("to");
		userMsg.mFromUID = Long.parseLong(fields.get("fromUID"));
		userMsg.mToUID = Long.parseLong(fields.get("toUID"));
		// type must be exactly one of UserMsgType's names, or valueOf throws.
		userMsg.mUserMsgType = UserMsgType.valueOf(fields.get("type"));
		userMsg.mContent = fields.get("content");
		userMsg.mServerSendTime = Long.parseLong(fields.get("serverTime"));
		userMsg.mClientSendTime = Long.parseLong(fields.get("clientTime"));
		// 0 marks the message as delivered.
		userMsg.mStatus = 0;
		// The record is saved before the history entry is added, so loading that entry later finds
		// the record.
		userMsg.saveFile();

		// The conversation is keyed by the sender, because the current user is the recipient.
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(userMsg.mFromCustomUserID);
		history.insertRecvUserMsg(userMsg.mMsgID);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

		IMPrivateRecentContacts.getInstance().insert(userMsg.mFromCustomUserID);
		IMPrivateRecentContacts.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

		// Only text and photos are announced here. A photo is announced before its file arrives,
		// and download posts its progress and completion. Audio is only fetched.
		if (userMsg.mUserMsgType == UserMsgType.Normal) {
			DTNotificationCenter.getInstance().postNotification("IMReceiveText", userMsg);
		} else if (userMsg.mUserMsgType == UserMsgType.Photo) {
			DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", userMsg);
			// A fresh buffer makes the download start at offset 0.
			download(userMsg, new ByteArrayOutputStream());
		} else if (userMsg.mUserMsgType == UserMsgType.Audio) {
			download(userMsg, new ByteArrayOutputStream());
		}
	}

	/**
	 * Fetches the message's file chunk by chunk, telling a photo's progress (0 to 1), and stores
	 * it under its file ID.
	 */
	private void download(final IMUserMsg userMsg, final ByteArrayOutputStream data) {
		// Read from the message's content JSON; empty if the content holds no fileID.
		final String fileID = userMsg.getFileID();
		request(new Callback() {
			public void onResponse(HashMap<String, String> response) {
				if (!isOK(response)) {
					DTLog.e("download " + fileID + ": " + response.get("error"));
					return;
				}
				byte[] chunk = Base64.getDecoder().decode(response.get("data"));
				// Chunks arrive in order because each request is sent only after the previous
				// answer, with the offset set to the bytes received so far.
				data.write(chunk, 0, chunk.length);
				long total = Long.parseLong(response.get("total"));
				boolean isPhoto = userMsg.mUserMsgType == UserMsgType.Photo;
				if (isPhoto) {
					try {
						// For example, 3000 of 12000 bytes gives 0.25. A total of 0 counts as done
						// (1.0).
						userMsg.mExtraData.put("progress", total == 0 ? 1.0 : (double)data.size() / total);
					} catch (Exception e) {
						DTLog.e("progress: " + e);
					}
					DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", userMsg);
				}
				// Stops after the last chunk or after an empty one. For example, a total of 12000
				// in 4000-byte chunks takes three requests.
				if (data.size() < total && chunk.length > 0) {
					download(userMsg, data);
					return;
				}
				// The whole file is written once, after the last chunk, so an error answer leaves
				// nothing on disk.
				DTFileTool.writeBytes(DTFileTool.getFilePath(fileID), data.toByteArray());
				if (isPhoto) {
					DTNotificationCenter.getInstance().postNotification("IMReceiveBitmap", userMsg);
				}
			}
		}, "op", "download", "fileID", fileID, "offset", String.valueOf(data.size()));
	}
}
