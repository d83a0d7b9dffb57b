/*
 * Resends a message from its failure button. A text, photo or custom message is held back within
 * 1000 ms of the last send. Otherwise, the old unsent copy is removed from the conversation
 * history, the history is saved, the message's own file is removed and the list is refreshed. The
 * message then goes again by type: text and custom text with 10 as the numeric argument, photos
 * with 30. Audio is saved as a new unsent message and sent through IMActionSendMessage.
 */
package imsdk.chat.adapter;

import am.imsdk.action.IMActionCallbacks.ActionDoneEndCallback;
import am.imsdk.action.message.IMActionSendMessage;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.session.IMFacade;

import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;

/**
 * 再次发送
 * 先将原消息从聊天记录中删除，再按消息类型重新发送
 */
final class ResendClickListener implements View.OnClickListener {
	private ChatMsgAdapter chatAdapter;
	private final IMUserMsg msg;

	ResendClickListener(ChatMsgAdapter chatAdapter, IMUserMsg msg) {
		this.chatAdapter = chatAdapter;
		this.msg = msg;
	}

	@Override
	public final void onClick(View v) {
		// A text, photo or custom resend in the same second as another send would be turned down
		// after the old copy is gone, so such a tap leaves the message for a later one.
		if (msg.mUserMsgType != UserMsgType.Audio && System.currentTimeMillis() - IMFacade.getLastSendTime() < 1000) {
			return;
		}
		/*
		 * 将原消息删除
		 */
		IMUserChatMsgHistory userChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(chatAdapter.customUserID);
		// Unsent messages are matched by client send time, so the copy with this message's
		// mClientSendTime is the one dropped.
		userChatMsgHistory.removeUnsentUserMsgWithClientSendTime(msg.mClientSendTime);
		userChatMsgHistory.saveFile();
		
		msg.removeFile();
		// The row disappears from the list before the new send starts.
		chatAdapter.notifyDataSetChanged();

		if (msg.mUserMsgType == UserMsgType.Normal) {
			IMMyself.sendText(this.msg.mContent, this.msg.mToCustomUserID, 10L, new IMMyself.OnActionListener() {

						@Override
						public void onSuccess() {

						}

						@Override
						public void onFailure(String errorCode) {
							// Only error code 102 shows a toast; other failures pass silently.
							if (errorCode.equals("102")) {	//对方的版本比较低，暂时无法收消息
								Toast.makeText(chatAdapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
							}
						}
					});
		} else if (msg.mUserMsgType == UserMsgType.Photo) {	//图片
			// The bitmap is taken again from the image manager by the old message's file ID.
			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(msg.getFileID());
			
			IMMyself.sendBitmap(photo.getBitmap(), msg.mToCustomUserID, 30L, new IMMyself.OnActionProgressListener() {
						
						@Override
						public void onSuccess() {
							
						}
						
						@Override
						public void onProgress(double progressPercent) {
							
						}
						
						@Override
						public void onFailure(String errorCode) {
							if (errorCode != null && errorCode.equals("102")) {	//对方的版本比较低，暂时无法收消息
								Toast.makeText(chatAdapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
							}
						}
					});
		} else if (msg.mUserMsgType == UserMsgType.CustomViewText) {	//自定义消息
			IMMyselfCustomMessage.sendText(true, this.msg.mContent, this.msg.mToCustomUserID, 10L, new IMMyself.OnActionListener() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailure(String errorCode) {

				}
			});
		} else if (msg.mUserMsgType == UserMsgType.Audio) {	//语音
			// The recorded file is still here, so it goes again in a new message.
			long time = IMFacade.saveUnsentUserMsg(UserMsgType.Audio, this.msg.mContent, this.msg.mToCustomUserID);
			final IMActionSendMessage action = new IMActionSendMessage();
			// The new unsent message is found by its recipient and by the time saveUnsentUserMsg
			// returned.
			action.userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(this.msg.mToCustomUserID, time);
			action.sendTime = time;
			action.successCallback = new ActionDoneEndCallback() {

				@Override
				public void onActionDoneEnd() {
					// On success, the unsent copy in the history read at the start of onClick is
					// swapped for the sent one, and the history is saved.
					userChatMsgHistory.replaceUnsentUserMsgToSent(action.userMsg);
					userChatMsgHistory.saveFile();
				}
			};
			action.execute();
		}
	}

}
