/*
 * Forwards an avatar tap to the adapter's callback with the sender's custom user ID, for rows on
 * either side.
 */
package imsdk.chat.adapter;

import am.imsdk.model.amim.IMUserMsg;

import android.view.View;

/**
 * Tells the adapter's ChatViewCallback whose avatar was tapped: the message's sender.
 */
final class AvatarClickListener implements View.OnClickListener {
	private final ChatMsgAdapter chatAdapter;
	private final IMUserMsg msg;

	AvatarClickListener(ChatMsgAdapter chatAdapter, IMUserMsg msg) {
		this.chatAdapter = chatAdapter;
		this.msg = msg;
	}

	@Override
	public final void onClick(View v) {
		// Read at tap time, so a callback set after the row was built is used. Without one, the
		// tap does nothing.
		if (chatAdapter.callback != null) {
			chatAdapter.callback.onAvatarClick(msg.mFromCustomUserID);
		}
	}
}
