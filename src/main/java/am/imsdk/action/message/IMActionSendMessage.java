/*
 * One send runs as a chain of socket requests. execute arms the timeout, reads the Photo or Audio
 * file and starts upload; each upload response triggers the next chunk, and the last one triggers
 * sendMessage. Every response first passes isOverOrFailed. end runs at most once: it saves the
 * status and fires the one matching callback.
 */
package am.imsdk.action.message;

import am.dt.lib.app.env.DTAppEnv;
import am.dt.lib.io.file.DTFileTool;
import am.imsdk.action.IMActionCallbacks.ActionDoneEndCallback;
import am.imsdk.action.IMActionCallbacks.ActionFailedEndCallback;
import am.imsdk.action.IMActionCallbacks.ProgressCallback;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.socket.IMSocket;
import am.imsdk.t.DTNotificationCenter;

import java.util.Base64;
import java.util.HashMap;

/**
 * Sends a message: a photo's or audio's file goes to the server first, in chunks, then the
 * message. The message ends sent (0) or failed (-1), saved, with its send-status key posted.
 */
public final class IMActionSendMessage {
	/**
	 * 32768 file bytes per upload request, measured before Base64.
	 */
	private static final int CHUNK = 32768;

	public ActionDoneEndCallback successCallback;
	public ActionFailedEndCallback failedEndCallback;
	public ProgressCallback progressCallback;
	public IMUserMsg userMsg;
	public long timeout = 10;
	public long sendTime;
	private boolean mOver;

	public void execute() {
		// One timer covers all the chunks and the message together, not each request.
		DTAppEnv.postDelayed(timeout * 1000, new Runnable() {
			public void run() {
				end("timeout");
			}
		});
		if (userMsg.mUserMsgType != UserMsgType.Photo && userMsg.mUserMsgType != UserMsgType.Audio) {
			sendMessage();
			return;
		}
		byte[] data = DTFileTool.readBytes(DTFileTool.getFilePath(userMsg.getFileID()));
		if (data == null) {
			end("file not found");
			return;
		}
		upload(data, 0);
	}

	private void upload(final byte[] data, final int offset) {
		// For example, 70000 bytes go as 32768 at offset 0, 32768 at 32768 and 4464 at 65536,
		// reporting about 46.8, 93.6 and 100. An empty file sends one empty chunk and reports 100.
		final int length = Math.min(CHUNK, data.length - offset);
		IMSocket.getInstance().request(new IMSocket.Callback() {
			public void onResponse(HashMap<String, String> response) {
				if (isOverOrFailed(response)) {
					return;
				}
				if (progressCallback != null) {
					progressCallback.onProgress(data.length == 0 ? 100 : 100.0 * (offset + length) / data.length);
				}
				if (offset + length < data.length) {
					upload(data, offset + length);
				} else {
					sendMessage();
				}
			}
		}, "op", "upload", "fileID", userMsg.getFileID(), "offset", String.valueOf(offset), "data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length)));
	}

	private void sendMessage() {
		IMSocket.getInstance().request(new IMSocket.Callback() {
			public void onResponse(HashMap<String, String> response) {
				if (isOverOrFailed(response)) {
					return;
				}
				// The server's ID and time overwrite the message's own before end saves it.
				userMsg.mMsgID = Long.parseLong(response.get("msgID"));
				userMsg.mServerSendTime = Long.parseLong(response.get("serverTime"));
				end(null);
			}
		}, "op", "send", "to", userMsg.mToCustomUserID, "type", userMsg.mUserMsgType.name(), "content", userMsg.mContent, "clientTime", String.valueOf(userMsg.mClientSendTime));
	}

	/**
	 * True when the action is over, or the answer is a failure, which ends it.
	 */
	private boolean isOverOrFailed(HashMap<String, String> response) {
		if (!mOver && !IMSocket.isOK(response)) {
			end(response.get("error"));
		}
		// An answer that arrives after the end is ignored, even when it is a success.
		return mOver;
	}

	private void end(String error) {
		if (mOver) {
			return;
		}
		mOver = true;
		// The status is saved before the notification and the callbacks run, so they see the final
		// state.
		userMsg.mStatus = error == null ? 0 : -1;
		userMsg.saveFile();
		DTNotificationCenter.getInstance().postNotification(userMsg.getSendStatusChangedNotificationKey());
		if (error == null) {
			if (successCallback != null) {
				successCallback.onActionDoneEnd();
			}
		} else if (failedEndCallback != null) {
			failedEndCallback.onActionFailedEnd(error);
		}
	}
}
