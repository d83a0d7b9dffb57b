/*
 * One recorder shared across the app: startRecordingToUser opens a new file under getFilePath and
 * starts MediaRecorder, and stopRecording must follow. stopRecording either deletes the file or
 * turns it into an Audio message. That message is saved and listed in the chat history and recent
 * contacts, then handed to IMActionSendMessage. The action's callbacks settle the history entry
 * and tell the listener.
 */
package am.imsdk.model;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.action.IMActionCallbacks.ActionDoneEndCallback;
import am.imsdk.action.IMActionCallbacks.ActionFailedEndCallback;
import am.imsdk.action.message.IMActionSendMessage;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.media.MediaRecorder;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Records audio from the microphone into a file and sends it as an Audio message.
 */
public final class IMAudioSender {
	public interface OnAudioSenderListener {
		void onSendSuccess();

		void onSendFailure(String errorMsg);

		void onRecordSuccess();

		void onRecordFailure(String errorMsg);
	}

	private static IMAudioSender sInstance;
	/**
	 * Non-null exactly while a recording runs, and it serves as the busy flag for both public
	 * methods.
	 */
	private MediaRecorder mRecorder;
	private FileOutputStream mOutput;
	private String mToCustomUserID;
	private String mFileID;
	private long mStartTime;

	public static IMAudioSender getInstance() {
		if (sInstance == null) {
			sInstance = new IMAudioSender();
		}
		return sInstance;
	}

	/**
	 * Starts recording a message to the user; false when a recording runs or the microphone
	 * can't be had.
	 */
	public boolean startRecordingToUser(String customUserID) {
		if (mRecorder != null) {
			return false;
		}
		// The ID is "a" followed by 32 hex digits, 33 characters in all, which fits the
		// 64-character file-ID limit and its allowed characters.
		mFileID = "a" + UUID.randomUUID().toString().replace("-", "");
		try {
			new File(DTFileTool.getFilePath(mFileID)).getParentFile().mkdirs();
			mOutput = new FileOutputStream(DTFileTool.getFilePath(mFileID));
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The recorder writes through the open stream's descriptor, so mOutput must stay open
			// until endRecording.
			mRecorder.setOutputFile(mOutput.getFD());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			DTLog.e("startRecording: " + e);
			// Releases whatever was made before the failure, so the next start is not blocked.
			endRecording();
			return false;
		}
		mToCustomUserID = customUserID;
		mStartTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Ends the recording; unless cancelled, sends it. False when nothing was being recorded.
	 */
	public boolean stopRecording(boolean cancel, long timeout, final OnAudioSenderListener listener, long time) {
		if (mRecorder == null) {
			return false;
		}
		boolean recorded = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
			// example when stop comes right after start. That case counts as a failed recording.
			mRecorder.stop();
		} catch (RuntimeException e) {
			recorded = false;
		}
		endRecording();
		if (cancel || !recorded) {
			new File(DTFileTool.getFilePath(mFileID)).delete();
			// A cancel deletes the file without telling the listener; only a failed recording
			// reports to it.
			if (!cancel) {
				listener.onRecordFailure("record failed");
			}
			return true;
		}
		listener.onRecordSuccess();

		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(mToCustomUserID, time);
		userMsg.mToCustomUserID = mToCustomUserID;
		userMsg.mUserMsgType = UserMsgType.Audio;
		try {
			// The duration is in whole seconds, rounded to the nearest: 1499 ms gives 1 and 1500
			// ms gives 2.
			userMsg.mContent = new JSONObject().put("fileID", mFileID).put("duration", (System.currentTimeMillis() - mStartTime + 500) / 1000).toString();
		} catch (Exception e) {
			DTLog.e("audio content: " + e);
		}
		userMsg.saveFile();

		// The message is saved and listed as unsent before the send starts, so it shows at once
		// and stays listed if the send fails.
		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(mToCustomUserID);
		history.insertUnsentUserMsg(userMsg.mClientSendTime);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
		IMPrivateRecentContacts.getInstance().insert(mToCustomUserID);
		IMPrivateRecentContacts.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

		IMActionSendMessage action = new IMActionSendMessage();
		action.successCallback = new ActionDoneEndCallback() {
			public void onActionDoneEnd() {
				// On success, the unsent entry in the history becomes the sent message.
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();
				DTNotificationCenter.getInstance().postNotification("StopRecordingThenSendAudio", userMsg);
				listener.onSendSuccess();
			}
		};
		action.failedEndCallback = new ActionFailedEndCallback() {
			public void onActionFailedEnd(String errorMsg) {
				DTNotificationCenter.getInstance().postNotification("StopRecordingThenSendAudioFailed", userMsg);
				listener.onSendFailure(errorMsg);
			}
		};
		action.userMsg = userMsg;
		// Otherwise the action keeps its default of 10 s.
		if (timeout > 0) {
			action.timeout = timeout;
		}
		action.sendTime = time;
		action.execute();
		return true;
	}

	private void endRecording() {
		try {
			if (mRecorder != null) {
				mRecorder.release();
			}
			if (mOutput != null) {
				mOutput.close();
			}
		} catch (Exception e) {
			DTLog.e("endRecording: " + e);
		}
		mRecorder = null;
		mOutput = null;
	}
}
