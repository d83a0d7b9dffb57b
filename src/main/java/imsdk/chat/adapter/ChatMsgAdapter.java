/*
 * Shows one conversation's messages as list rows, with the last history entry at position 0. The
 * history comes from loadChatMsgHistory, which the constructor and setCustomUserID call. getCount
 * treats a missing history as empty, while getItem and getView read it without a check. getView
 * picks the message, decides whether its time shows against the row below, and for outgoing
 * messages registers a send-status observer that rebinds the row. bindItemView then fills the
 * shared left/right row layout, and bindMsgContent fills the bubble by message type. Photos that
 * have no bitmap yet are recorded in pendingPhotoPositions so that photoObserver can refresh the
 * list later.
 */
package imsdk.chat.adapter;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chat.view.listener.ChatViewCallback;
import imsdk.common.config.ChatLayoutConfig;
import imsdk.common.util.ResourceUtil;
import imsdk.common.util.TimeUtil;
import imsdk.common.util.ViewHolder;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/*
 * 聊天消息适配器
 */
public final class ChatMsgAdapter extends BaseChatAdapter {
	/*
	 * 自定义用户ID
	 */
	String customUserID;

	/*
	 * 聊天消息记录
	 */
	private IMUserChatMsgHistory chatMsgHistory;

	/*
	 * Once a pending photo's file is stored, its row is shown again with the thumbnail. The chat
	 * view observes "IMReceiveBitmap" with it while it is on a screen.
	 */
	public final Observer photoObserver = new Observer() {
		@Override
		public final void update(Observable observable, Object data) {
			// The removal both tests and clears the pending entry keyed by message ID. A second
			// notice for the same message, or one for a message no row is waiting on, leaves the
			// list as it is.
			if (pendingPhotoPositions.remove(((IMUserMsg)data).mMsgID) != null) {
				notifyDataSetChanged();
			}
		}
	};

	public ChatMsgAdapter(
			IMChatView chatView, 
			Context context, 
			ChatLayoutConfig chatViewLayoutConfig, 
			ArrayList avatarsLayoutConfig, 
			boolean bShowNickname, 
			boolean bShowAvatar, 
			int createOrderType, 
			ChatViewCallback callback, 
			String customUserID) {
		super(context, chatViewLayoutConfig, avatarsLayoutConfig, bShowNickname, bShowAvatar, createOrderType, callback);
		
		// An illegal ID returns before chatView, customUserID and chatMsgHistory are set, so the
		// adapter is left without a history to read and shows no rows.
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.chatView = chatView;
		this.customUserID = customUserID;
		
		// Loading goes through loadChatMsgHistory, which may leave chatMsgHistory null; getCount
		// then reports 0.
		this.loadChatMsgHistory(this.customUserID);
	}
	
	/**
	 * A refused ID keeps the current conversation. Only the history reference changes here and
	 * nothing below notifies the list, so rows come from the new history at the list's next
	 * refresh.
	 */
	public final void setCustomUserID(String customUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.customUserID = customUserID;
		
		this.loadChatMsgHistory(this.customUserID);
	}
	
	private void loadChatMsgHistory(String customUserID) {
		// The manager returns the history for this ID. A null result replaces any previous
		// history, so the adapter then shows no rows.
		this.chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
	
		if (this.chatMsgHistory == null) {
			Log.e("im", "chatMsgHistory == null");
			return;
		}
	}
	
	@Override
	public final Object getItem(int position) {
		// Uses the same reversed mapping as getView: with 5 messages, position 0 reads index 4 and
		// position 4 reads index 0. The history is read without a check, so this relies on one
		// being loaded.
		return this.chatMsgHistory.getUserMsg(this.chatMsgHistory.getCount() - 1 - position);
	}

	@Override
	public final int getCount() {
		return this.chatMsgHistory == null ? 0 : this.chatMsgHistory.getCount();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Every row inflates the same layout, which holds both the left and the right bubble, and
		// bindItemView hides the half that does not apply. A passed-in convertView is reused as it
		// is, so binding must reset all of its widget state.
		if (convertView == null) {
			convertView = this.inflater.inflate(resourceIds.get(0), null);
		}
		
		if (convertView == null) {
			Log.e("im", "convertView == null");
			
			return null;
		}
		
		// Rows are in reverse history order: position 0 is the last history entry. For count 5 and
		// position 2, this reads index 2 and the neighbour below reads index 1.
		final IMUserMsg userMsg = this.chatMsgHistory.getUserMsg(this.chatMsgHistory.getCount() - 1 - position);
		
		// The neighbour is the row shown just below (history index count - 2 - position), the message
		// before this one. For the last position that index is -1, so there is no neighbour and
		// the time is always shown.
		final IMUserMsg prevUserMsg = (this.chatMsgHistory.getCount() - 2 - position < 0 ? null : this.chatMsgHistory.getUserMsg(this.chatMsgHistory.getCount() - 2 - position));
		
		// With no message below, or one without a chat message payload, there is nothing to
		// compare against, so the time shows.
		if (prevUserMsg == null || prevUserMsg.getUserChatMessage() == null) {
			userMsg.setShowMsgTime(true);
		} else {
			long prevTimestamp = 0L;
			
			// The server send time wins, and a zero server time falls back to the client send
			// time. The same choice is made for this message and again in bindItemView.
			if (prevUserMsg.getUserChatMessage().getServerSendTime() == 0) {
				prevTimestamp = prevUserMsg.getUserChatMessage().getClientSendTime();
			} else {
				prevTimestamp = prevUserMsg.getUserChatMessage().getServerSendTime();
			}
			
			long timestamp = 0L;
			
			if (userMsg.getUserChatMessage().getServerSendTime() == 0) {
				timestamp = userMsg.getUserChatMessage().getClientSendTime();
			} else {
				timestamp = userMsg.getUserChatMessage().getServerSendTime();
			}
			
			// The time is shown only when this message is more than 120 after the one before it.
			// With 1000 before, 1121 shows the time and 1120 hides it. A zero on either side, or an
			// earlier stamp than the one before, hides it.
			if (prevTimestamp == 0L || timestamp == 0L || timestamp <= prevTimestamp + 120L) {
				userMsg.setShowMsgTime(false);
			} else {
				userMsg.setShowMsgTime(true);
			}
		}
		
		final View itemView = convertView;
		// The row's message, kept under the row layout's ID: a row reused since for another message
		// is not bound again when this one's status changes.
		itemView.setTag(resourceIds.get(0), userMsg);
		
		// Only outgoing messages change send status. Earlier observers on the key are removed
		// first, so binding the same message many times leaves just one. The new observer captures
		// this row, position and message, and it rebinds on each status notice.
		if (!userMsg.mIsRecv) {
			DTNotificationCenter.getInstance().removeObservers(userMsg.getSendStatusChangedNotificationKey());
			DTNotificationCenter.getInstance().addObserver(
					userMsg.getSendStatusChangedNotificationKey(), 
					new Observer() {
									
								@Override
								public final void update(Observable observable, Object data) {
									if (itemView.getTag(resourceIds.get(0)) == userMsg) {
										bindItemView(position, itemView, userMsg);
									}
								}
							}
				);
		}
		
		this.bindItemView(position, convertView, userMsg);
		
		return convertView;
	}
	
	/**
	 * Views are looked up through ViewHolder by index into resourceIds. Indices 1 to 18 are the
	 * time, the notice and the parts of both bubbles, 20 and 21 are the two bubble containers, and
	 * 33 is the custom notice view. bindMsgContent adds 19, and the photo popup uses 32.
	 */
	protected final void bindItemView(final int position, final View convertView, final IMUserMsg userMsg) {
		TextView tvMsgTime = (TextView)ViewHolder.get(convertView, resourceIds.get(1));
		
		TextView tvSystemNotice = (TextView)ViewHolder.get(convertView, resourceIds.get(2));
		
		RoundedImageView leftUserAvatar = (RoundedImageView)ViewHolder.get(convertView, resourceIds.get(3));
		
		ImageView leftBtnSendStyle = (ImageView)ViewHolder.get(convertView, resourceIds.get(4));
										
		TextView tvLeftNickname = (TextView)ViewHolder.get(convertView, resourceIds.get(5));
		
		TextView tvLeftContent = (TextView)ViewHolder.get(convertView, resourceIds.get(6));
		
		IMCustomRView leftCustomView = (IMCustomRView)ViewHolder.get(convertView, resourceIds.get(7));
		
		TextView leftProgressText = (TextView)ViewHolder.get(convertView, resourceIds.get(8));
		
		View leftProgressBar = ViewHolder.get(convertView, resourceIds.get(9));
		
		ImageView leftPictureView = (ImageView)ViewHolder.get(convertView, resourceIds.get(10));
		
		RoundedImageView rightUserAvatar = (RoundedImageView)ViewHolder.get(convertView, resourceIds.get(11));
		
		ImageView rightBtnSendStyle = (ImageView)ViewHolder.get(convertView, resourceIds.get(12));
		
		TextView tvRightNickname = (TextView)ViewHolder.get(convertView, resourceIds.get(13));
		
		TextView tvRightContent = (TextView)ViewHolder.get(convertView, resourceIds.get(14));
		
		IMCustomRView rightCustomView = (IMCustomRView)ViewHolder.get(convertView, resourceIds.get(15));
		
		TextView rightProgressText = (TextView)ViewHolder.get(convertView, resourceIds.get(16));
		
		View rightProgressBar = ViewHolder.get(convertView, resourceIds.get(17));
		
		ImageView rightPictureView = (ImageView)ViewHolder.get(convertView, resourceIds.get(18));
		
		View layoutLeftContent = ViewHolder.get(convertView, resourceIds.get(20));
		
		View layoutRightContent = ViewHolder.get(convertView, resourceIds.get(21));
		
		IMCustomLView systemCustomView = (IMCustomLView)ViewHolder.get(convertView, resourceIds.get(33));
		
		// These three start hidden on each bind, so a reused row drops the notice or time of its
		// previous message. The branches below show them again when needed.
		tvMsgTime.setVisibility(View.GONE);
		tvSystemNotice.setVisibility(View.GONE);
		systemCustomView.setVisibility(View.GONE);
		
		if (userMsg.mUserMsgType == UserMsgType.System) {	//系统提示消息
			layoutLeftContent.setVisibility(View.GONE);
			layoutRightContent.setVisibility(View.GONE);
			
			tvSystemNotice.setText(userMsg.mContent);
			tvSystemNotice.setVisibility(View.VISIBLE);
			
			// -1 means no notice background and 0 means no notice text colour; when either is
			// unset, the layout's own value stays.
			if (systemMsgBackgroundRes != -1) {
				tvSystemNotice.setBackgroundResource(systemMsgBackgroundRes);
			}
			if (systemMsgTextColor != 0) {
				tvSystemNotice.setTextColor(systemMsgTextColor);
			}
		} else if (userMsg.mUserMsgType == UserMsgType.IMSDKNotice) {	//IMSDK内部提示消息
			layoutLeftContent.setVisibility(View.GONE);
			layoutRightContent.setVisibility(View.GONE);
			
			// Without a notice listener, the custom view stays hidden and both bubbles are gone,
			// so the row shows nothing for this message.
			if (this.noticeViewListener != null) {
				systemCustomView.setVisibility(View.VISIBLE);
				this.noticeViewListener.onInitView(systemCustomView, userMsg.mContent);
			}
		} else {
			// The status values handled further down are -1 for a failed send, 1 for one waiting
			// to go and 0 for one sent.
			int chatMsgStatus = userMsg.mStatus;	//聊天消息状态
			
			final TextView tvNickname;
			final RoundedImageView userAvatar;
			
			// Received messages use the left bubble and the user's own messages the right; the
			// nickname and avatar views chosen here are used in the steps below.
			if (userMsg.mIsRecv) {											//别人的聊天消息
				layoutRightContent.setVisibility(View.GONE);
				layoutLeftContent.setVisibility(View.VISIBLE);
				
				tvNickname = tvLeftNickname;
				userAvatar = leftUserAvatar;
				
				bindMsgContent(position, tvLeftContent, leftCustomView, leftPictureView, leftProgressText, leftProgressBar, leftBtnSendStyle, userMsg, chatMsgStatus, convertView);
			} else {																//自己发出的聊天消息					
				layoutLeftContent.setVisibility(View.GONE);
				layoutRightContent.setVisibility(View.VISIBLE);
				
				tvNickname = tvRightNickname;
				userAvatar = rightUserAvatar;
				
				bindMsgContent(position, tvRightContent, rightCustomView, rightPictureView, rightProgressText, rightProgressBar, rightBtnSendStyle, userMsg, chatMsgStatus, convertView);
			}
						
			// Both nickname views are made visible, but only the one in the shown half is seen. A
			// received message takes the sender's nickname from the user manager, and an own
			// message takes the user's own. A null or empty nickname falls back to
			// mFromCustomUserID, so the sender's custom ID shows instead.
			if (showNickname) {
				tvLeftNickname.setVisibility(View.VISIBLE);
				tvRightNickname.setVisibility(View.VISIBLE);
				
				String nickname = null;
				
				if (userMsg.mIsRecv) {
					IMPrivateUserInfo receiver = IMUsersMgr.getInstance().getUserInfo(userMsg.getFromUID());
					
					nickname = receiver.getNickname();
				} else {
					nickname = IMPrivateMyself.getInstance().getNickname();
				}
				
				if (nickname == null || nickname.length() == 0) {
					tvNickname.setText(userMsg.mFromCustomUserID);
				} else {
					tvNickname.setText(nickname);
				}
			} else {
				tvLeftNickname.setVisibility(View.GONE);
				tvRightNickname.setVisibility(View.GONE);
			}
			
			// avatarCache holds one entry per side, under LeftUserMainPhoto and
			// RightUserMainPhoto, rather than one per sender. When that entry is missing or its
			// bitmap has been cleared, the view gets a main photo file ID to load instead: the
			// sender's for received messages and the user's own otherwise.
			if (showAvatar) {		
				userAvatar.setVisibility(View.VISIBLE);
				userAvatar.setCornerRadius(avatarCornerRadius);
					
				if (userMsg.mIsRecv) {
					if (avatarCache.get("LeftUserMainPhoto") == null || avatarCache.get("LeftUserMainPhoto").get() == null) {
						IMPrivateUserInfo sender = IMUsersMgr.getInstance().getUserInfo(userMsg.getFromUID());
						String fileID = sender.getMainPhotoFileID();
						
						userAvatar.setFileID(fileID);
					} else {
						Bitmap bitmap = avatarCache.get("LeftUserMainPhoto").get();
						
						userAvatar.setImageBitmap(bitmap);
					}
				} else {
					if (avatarCache.get("RightUserMainPhoto") == null || avatarCache.get("RightUserMainPhoto").get() == null) {
						IMPrivateMyself user = IMPrivateMyself.getInstance();
						String fileID = user.getMainPhotoFileID();
						
						userAvatar.setFileID(fileID);
					} else {
						Bitmap bitmap = avatarCache.get("RightUserMainPhoto").get();
						
						userAvatar.setImageBitmap(bitmap);
					}
				}
				
				bindAvatarClick(userAvatar, userMsg);
			} else {
				userAvatar.setVisibility(View.GONE);
			}
			
			// The time needs both the adapter-wide switch and the per-message flag set in getView,
			// so a message without a chat message payload never shows it. A background resource of
			// 0 keeps the layout's own.
			if (this.showMsgTime) {
				//设置消息发送时间
				if (userMsg.isShowMsgTime() && userMsg.getUserChatMessage() != null) {
					long timestamp = 0;
					
					if (userMsg.getUserChatMessage().getServerSendTime() == 0) {
						timestamp = userMsg.getUserChatMessage().getClientSendTime(); 
					} else {
						timestamp = userMsg.getUserChatMessage().getServerSendTime(); 
					}
					
					tvMsgTime.setVisibility(View.VISIBLE);
					tvMsgTime.setText(TimeUtil.formatMsgTime(timestamp));
					
					if (msgTimeBackgroundRes != 0) {
						tvMsgTime.setBackgroundResource(msgTimeBackgroundRes);
					}
				} else {
					tvMsgTime.setVisibility(View.GONE);
				}
			} else {
				tvMsgTime.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 给用户头像设置点击事件
	 */
	private void bindAvatarClick(RoundedImageView userAvatar, final IMUserMsg userMsg) {		
		userAvatar.setOnClickListener(
				new AvatarClickListener(this, userMsg)
			);
	}
	
	/*
	 * 根据消息类型，绑定消息内容
	 */
	private void bindMsgContent(final int pos, final TextView tvContent, final IMCustomRView customView, final ImageView previewSmallPhoto, final TextView tvProgress, final View progressView, final ImageView sendingStyle, final IMUserMsg userMsg, int status, final View convertView) {
		// Everything a previous message may have set on these reused widgets is cleared first:
		// touch and click listeners, tags, visibility and the resend button. The type switch below
		// then shows only what this message needs.
		String content = userMsg.mContent;
		
		tvContent.setOnTouchListener(null);
		tvContent.setTag(null);
		tvContent.setVisibility(View.GONE);
		tvContent.setOnClickListener(null);
		customView.setVisibility(View.GONE);
		previewSmallPhoto.setTag(null);
		sendingStyle.setTag(null);
		sendingStyle.setVisibility(View.INVISIBLE);
		sendingStyle.setOnClickListener(null);
		
		// The mask at index 19 starts invisible and is shown only for the user's own message that
		// is waiting to be sent (status 1). A failed message gets the resend button instead,
		// tagged with its position.
		View maskLayoutInChat = ViewHolder.get(convertView, resourceIds.get(19));
		
		maskLayoutInChat.setVisibility(View.INVISIBLE);
		
		if (status == -1) {	//发送失败
			sendingStyle.setVisibility(View.VISIBLE);
			sendingStyle.setTag(pos);
			
			sendingStyle.setImageResource(ResourceUtil.getIdentifier(context, "drawable", "im_btn_style_resend"));
			sendingStyle.setOnClickListener(new ResendClickListener(this, userMsg));
			
			maskLayoutInChat.setVisibility(View.INVISIBLE);
		} else if (status == 1 && !userMsg.mIsRecv) {	//等待发送
			maskLayoutInChat.setVisibility(View.VISIBLE);
		}
		
		// A bubble background of 0 keeps the layout's own. The text and photo bubbles of both
		// sides are set on every bind, whichever half is visible, and the views are found by ID
		// name each time.
		if (leftBubbleBackgroundRes != 0) {
			View leftContentChat = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "left_content_chat"));
			View leftImageView = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "content_left_image_root"));
			
			leftContentChat.setBackgroundResource(leftBubbleBackgroundRes);
			leftImageView.setBackgroundResource(leftBubbleBackgroundRes);
		}
		
		if (rightBubbleBackgroundRes != 0) {
			View rightContentChat = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "right_content_chat"));
			View rightImageView = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "content_right_image_root"));
			
			rightContentChat.setBackgroundResource(rightBubbleBackgroundRes);
			rightImageView.setBackgroundResource(rightBubbleBackgroundRes);
		}
				
		// A text colour of 0 keeps the layout's colour for that side.
		if (userMsg.mIsRecv) {
			if (leftTextColor != 0) {
				tvContent.setTextColor(leftTextColor);
			}
		} else {
			if (rightTextColor != 0) {
				tvContent.setTextColor(rightTextColor);
			}
		}
		
		View audioLayout;
		View audioView;
		
		// The audio icon and click area come from the side in use. The click is cleared and the
		// icon hidden here, so only an Audio message shows them.
		if (userMsg.mIsRecv) {
			audioLayout = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "left_content_p"));
			audioView = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "chatting_item_left_audio"));
		} else {
			audioLayout = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "right_content_p"));
			audioView = ViewHolder.get(convertView, ResourceUtil.getIdentifier(context, "id", "chatting_item_right_audio"));
		}
		
		audioLayout.setOnClickListener(null);
		
		audioView.setVisibility(View.GONE);
		
		// Only Normal, Audio, Photo and CustomViewText have cases; every other type is only logged.
		switch (userMsg.mUserMsgType) {
		case Normal:	//普通消息
			if (content != null) {
				// Text goes through contentRenderer with renderOption, and compound drawables are
				// cleared in case a reused row carried some. A null content shows an empty,
				// visible text with no touch listener.
				contentRenderer.render(tvContent, content, renderOption);
				tvContent.setVisibility(View.VISIBLE);
				tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvContent.setOnTouchListener(contentTouchListener);
			} else {
				tvContent.setText("");
				tvContent.setVisibility(View.VISIBLE);
			}
			
			break;
		case Audio:	//音频消息
			long duration = userMsg.getAudioDuration();
			// The duration is printed as a bare number followed by a double-quote mark, so a
			// duration of 7 shows 7".
			String voiceLenText = duration + "";	
			
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText("");
			tvContent.setText(voiceLenText + "\"");
			
			audioView.setVisibility(View.VISIBLE);
			// The icon's background is used as an AnimationDrawable. If it is still running from a
			// reused row, it is stopped and set back to its first frame so it does not play for
			// the wrong message.
			AnimationDrawable animator = (AnimationDrawable)audioView.getBackground();
			if (animator.isRunning()) {
				animator.stop();
				animator.selectDrawable(0);
			}
			
			// One listener, holding this position, the animation and the message, serves both the
			// bubble area and the duration text.
			AudioClickListener audioBtnListener = new AudioClickListener(this, pos, animator, userMsg);
			audioLayout.setOnClickListener(audioBtnListener);
			tvContent.setOnClickListener(audioBtnListener);
			
			break;
		case Photo: {	//图片消息
				String fileID = userMsg.getFileID();
				
				final IMImagePhoto localPhoto = IMImagesMgr.getInstance().getPhoto(fileID);
				
				customView.setVisibility(View.VISIBLE);
				
				// With no bitmap yet, the message ID is recorded with its position for
				// photoObserver, and the preview gets the default size and a placeholder; no send
				// status is set in that case. With a bitmap, the preview is sized by getPhotoScale
				// and a thumbnail of that size is requested.
				if (localPhoto.getBitmap() == null) {
					pendingPhotoPositions.put(userMsg.mMsgID, pos);

					RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams)previewSmallPhoto.getLayoutParams();

					viewLayoutParams.width = defaultPhotoWidth;
					viewLayoutParams.height = defaultPhotoHeight;

					previewSmallPhoto.setLayoutParams(viewLayoutParams);

					previewSmallPhoto.setImageResource(ResourceUtil.getIdentifier(context, "drawable", "im_imsdk_default"));
				} else {
					RelativeLayout.LayoutParams viewLayoutParam = (RelativeLayout.LayoutParams)previewSmallPhoto.getLayoutParams();	//预览图的容器所需要的尺寸大小
					
					int originWidth = localPhoto.getWidth();
					int originHeight = localPhoto.getHeight();
					
					float scale = this.getPhotoScale(originWidth, originHeight);
					
					// The int cast drops fractions: an 800 by 600 photo at scale 0.25 gives 200 by
					// 150, and 333 at 0.5 gives 166.
					int measuredWidth = (int)(originWidth * scale);
					int measuredHeight = (int)(originHeight * scale);
					
					viewLayoutParam.width = measuredWidth;
					viewLayoutParam.height = measuredHeight;
					
					previewSmallPhoto.setLayoutParams(viewLayoutParam);
					
					Bitmap thumbnail = IMImagesMgr.getInstance().getThumbnail(userMsg.getFileID(), measuredWidth, measuredHeight).getBitmap();
					
					previewSmallPhoto.setImageBitmap(thumbnail);
					
					updateSendStatus(pos, tvProgress, 100, progressView, sendingStyle, status, maskLayoutInChat);
				}
						
				// The click reads the bitmap at click time, so a photo loaded after binding still
				// opens. While the bitmap is null, the click does nothing.
				previewSmallPhoto.setOnClickListener(new View.OnClickListener() {					
					@Override
					public final void onClick(View v) {
						Bitmap bitmap = localPhoto.getBitmap();
						
						if (bitmap == null) {
							return;
						}
						
						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(metrics);
						
						// One popup and its view, inflated from index 32, are created on the first
						// click and kept for later ones, sized to the screen's pixels at that
						// moment.
						if (photoPopup == null || photoPopupView == null) {
							photoPopupView = inflater.inflate(resourceIds.get(32), null);
							photoPopup = new PopupWindow(photoPopupView, metrics.widthPixels, metrics.heightPixels);
						}
						
						photoPopup.setFocusable(true);
						photoPopup.setOutsideTouchable(true);
						photoPopup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ALPHA_8)));
						
						IMChatImageView imgView = (IMChatImageView)ViewHolder.get(photoPopupView, ResourceUtil.getIdentifier(context, "id", "imimg_image"));
						imgView.setImageBitmap(bitmap);
						
						// The popup is centred on chatView, which is set only when the constructor
						// accepted the ID.
						photoPopup.showAtLocation(chatView, Gravity.CENTER, 0, 0);
					}
				});
				
				
			break;
		}
		case CustomViewText: {	//聊天业务自定义消息 
			customView.setVisibility(View.VISIBLE);
			// Views added for a previous custom message are removed first; without a listener, the
			// custom area stays visible but empty.
			customView.removeAllViews();
			
			if (this.customViewListener != null) {	//自定义消息
				this.customViewListener.onInitView(customView, userMsg.mContent);
			}
			
			break;
		}
		
		default:
			Log.e("imsdk", "userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			break;
		}
	}
	
	/*
	 * 更新消息状态
	 * @param position 消息在会话里的位置
	 * @param status 发送状态
	 */
	private void updateSendStatus(final int position, final TextView progressText, final int progress, final View progressView, final ImageView sendingStyle, final int status, final View maskLayoutInChat) {
		// Called only from the Photo branch once a bitmap exists. Status 1 shows the progress view
		// and the text 100%. -1 hides both and shows the resend icon tagged with the position; its
		// click listener was already set in bindMsgContent. 0 hides both, and any other status
		// leaves them as they were.
		if (status == 1) {	//等待发送
			progressText.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
			progressText.setText("100" + "%");
		} else if (status == -1) {	//发送失败
			progressText.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			
			sendingStyle.setVisibility(View.VISIBLE);
			sendingStyle.setTag(position);
			
			sendingStyle.setImageResource(ResourceUtil.getIdentifier(context, "drawable", "im_btn_style_resend"));
			maskLayoutInChat.setVisibility(View.INVISIBLE);
		} else if (status == 0) {	//发送成功
			progressText.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
		}
	}
}
