/*
 * A bare FrameLayout subclass inflated from layout XML; ChatListTest expects the custom-view
 * listener to receive an instance of it.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container the app's customViewListener fills for a custom-view message.
 */
public final class IMCustomRView extends FrameLayout {
	public IMCustomRView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
