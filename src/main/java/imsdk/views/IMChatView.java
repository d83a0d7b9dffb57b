/*
 * Binds a ChatMsgAdapter for one other user's conversation to a ListView and keeps it current
 * through DTNotificationCenter. The conversation's new-message key triggers a full refresh, and
 * while the list is in a window, the IMReceiveBitmap notification reaches the adapter's
 * photoObserver. The setters store the app's listeners on the adapter, which ChatListTest shows
 * calling them as it binds rows.
 */
package imsdk.views;

import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import imsdk.chat.adapter.ChatMsgAdapter;
import imsdk.chat.view.listener.ChatViewCallback;

/**
 * The chat list an app puts on a screen for its conversation with one other user, newest message
 * first. It shows nicknames and avatars and refreshes when the conversation gains a message.
 */
public final class IMChatView extends ListView {
	/**
	 * Fills a custom view container with what the message's content describes.
	 */
	public interface OnInitViewListener {
		void onInitView(ViewGroup view, String content);
	}

	private final ChatMsgAdapter mAdapter;

	public IMChatView(Context context, String otherCustomUserID) {
		super(context);
		mAdapter = new ChatMsgAdapter(this, context, null, null, true, true, 0, null, otherCustomUserID);
		setAdapter(mAdapter);
		// One chat list per conversation is refreshed: a newer one takes the older one's place.
		String key = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(otherCustomUserID).getNewMsgNotificationKey();
		DTNotificationCenter.getInstance().removeObservers(key);
		// The lambda holds mAdapter; ChatListTest expects the adapter to become collectable once a
		// newer list for the same user has replaced this observer and the old list has left its
		// window.
		DTNotificationCenter.getInstance().addObserver(key, (observable, data) -> mAdapter.notifyDataSetChanged());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Added on attach and removed on detach, so only a list in a window hears that a bitmap
		// arrived.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap", mAdapter.photoObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		DTNotificationCenter.getInstance().removeObserver("IMReceiveBitmap", mAdapter.photoObserver);
		super.onDetachedFromWindow();
	}

	/**
	 * Called for each custom-view message with its container and content.
	 */
	public void setCustomViewListener(OnInitViewListener listener) {
		mAdapter.customViewListener = listener;
		// Rebinds the rows so that the ones already shown are filled by the new listener.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called for each IMSDKNotice message with its container and content.
	 */
	public void setNoticeViewListener(OnInitViewListener listener) {
		mAdapter.noticeViewListener = listener;
		mAdapter.notifyDataSetChanged();
	}

	public void setChatViewCallback(ChatViewCallback callback) {
		mAdapter.callback = callback;
	}
}
