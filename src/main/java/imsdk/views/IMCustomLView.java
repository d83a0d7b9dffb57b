/*
 * A bare FrameLayout subclass whose two-argument constructor lets layout XML inflate it; the app's
 * listener adds the children.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container the app's noticeViewListener fills for an IMSDKNotice message.
 */
public final class IMCustomLView extends FrameLayout {
	public IMCustomLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
