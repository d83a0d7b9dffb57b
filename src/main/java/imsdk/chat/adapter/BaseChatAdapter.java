/*
 * Base for the chat list's adapter. The constructor resolves row layouts and view IDs by name
 * once, into the indexed resourceIds list. The class also holds the look settings and app
 * listeners that subclasses apply, and it maps each message's type to a view type. Subclasses
 * supply getCount, getItem and getView; getItemViewType casts getItem to IMUserMsg, so every item
 * must be one. Photos are sized with getPhotoScale.
 */
package imsdk.chat.adapter;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import imsdk.chat.view.listener.ChatViewCallback;
import imsdk.common.config.ChatLayoutConfig;
import imsdk.common.util.ResourceUtil;
import imsdk.views.IMChatView;
import imsdk.views.IMChatView.OnInitViewListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the chat list's rows are shown with: the resources, found by name, the look (the defaults
 * below) and the app's listeners.
 */
public abstract class BaseChatAdapter extends BaseAdapter {
	/**
	 * Puts a text message's content into its view.
	 */
	public interface ContentRenderer {
		void render(TextView view, String content, int option);
	}

	protected final Context context;
	protected final LayoutInflater inflater;

	/**
	 * 0 the row layout, 1 time, 2 system notice, 3 to 10 the left side (avatar, resend button,
	 * nickname, content text, custom view, progress text, progress bar, picture), 11 to 18 the same
	 * on the right, 19 the sending mask, 20 and 21 the left and right content layouts, 22 to 31
	 * unused (0), 32 the photo popup layout, 33 the system custom view.
	 */
	protected final ArrayList<Integer> resourceIds = new ArrayList<>();
	protected IMChatView chatView;
	protected final boolean showNickname;
	protected final boolean showAvatar;
	protected boolean showMsgTime = true;
	protected float avatarCornerRadius = 8;

	/**
	 * Avatar bitmaps by side ("LeftUserMainPhoto", "RightUserMainPhoto"); without one the avatar
	 * is loaded by file ID.
	 */
	protected final HashMap<String, SoftReference<Bitmap>> avatarCache = new HashMap<>();

	/**
	 * Backgrounds and colours that replace the layout's; 0 keeps the layout's, except -1 for the
	 * system message background.
	 */
	protected int msgTimeBackgroundRes, systemMsgBackgroundRes = -1, systemMsgTextColor;
	protected int leftBubbleBackgroundRes, rightBubbleBackgroundRes, leftTextColor, rightTextColor;
	/**
	 * The default shows the content as plain text and ignores option.
	 */
	protected ContentRenderer contentRenderer = (view, content, option) -> view.setText(content);
	protected int renderOption;
	protected View.OnTouchListener contentTouchListener;
	public OnInitViewListener customViewListener;
	public OnInitViewListener noticeViewListener;
	public ChatViewCallback callback;

	/**
	 * Rows of the photos whose file is not here yet, by message ID.
	 */
	protected final HashMap<Long, Integer> pendingPhotoPositions = new HashMap<>();
	/**
	 * The box that getPhotoScale fits photos into.
	 */
	protected int defaultPhotoWidth = 200, defaultPhotoHeight = 200;
	protected PopupWindow photoPopup;
	protected View photoPopupView;

	/**
	 * The layout config, the avatars' layout config and the create order are not read: the
	 * defaults above apply.
	 */
	public BaseChatAdapter(Context context, ChatLayoutConfig chatViewLayoutConfig, ArrayList avatarsLayoutConfig, boolean showNickname, boolean showAvatar, int createOrderType, ChatViewCallback callback) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.showNickname = showNickname;
		this.showAvatar = showAvatar;
		this.callback = callback;
		// Index 0. The order of the adds below fixes every index in resourceIds, so the names must
		// not be reordered.
		resourceIds.add(ResourceUtil.getIdentifier(context, "layout", "im_chat_item"));
		for (String id : new String[] {"im_time", "im_system_notice",
				"im_left_avatar", "im_left_resend", "im_left_nickname", "left_content_chat", "im_left_custom", "im_left_progress_text", "im_left_progress", "im_left_picture",
				"im_right_avatar", "im_right_resend", "im_right_nickname", "right_content_chat", "im_right_custom", "im_right_progress_text", "im_right_progress", "im_right_picture",
				"im_mask", "im_left", "im_right"}) {
			// Fills indexes 1 to 21 in the array's order.
			resourceIds.add(ResourceUtil.getIdentifier(context, "id", id));
		}
		// Pads indexes 22 to 31 with 0, so the popup layout lands at 32 and the system custom view
		// at 33.
		while (resourceIds.size() < 32) {
			resourceIds.add(0);
		}
		resourceIds.add(ResourceUtil.getIdentifier(context, "layout", "im_photo_popup"));
		resourceIds.add(ResourceUtil.getIdentifier(context, "id", "im_system_custom"));
	}

	/**
	 * The scale that fits a photo in defaultPhotoWidth x defaultPhotoHeight without enlarging it:
	 * 800x600 gives 0.25 (200x150).
	 */
	protected float getPhotoScale(int width, int height) {
		// The smaller of the two ratios wins, so the tighter side decides, and min with 1 keeps
		// small photos at full size; for example, 100x50 gives 1. A width or height of 0 gives an
		// infinite ratio, which the other ratio or 1 bounds.
		return Math.min(1f, Math.min(defaultPhotoWidth / (float)width, defaultPhotoHeight / (float)height));
	}

	@Override
	public long getItemId(int position) {
		// IDs follow the row position, not the message.
		return position;
	}

	/**
	 * A row is reused only for a message of the same type.
	 */
	@Override
	public int getViewTypeCount() {
		// One view type per UserMsgType. getItemViewType returns the ordinal, which always stays
		// below this count.
		return UserMsgType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return ((IMUserMsg)getItem(position)).mUserMsgType.ordinal();
	}
}
