/*
 * Adds nothing to ImageView; its two-argument constructor lets layout XML inflate it, and
 * ChatListTest finds it under the imimg_image ID.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of the full-screen photo popup.
 */
public final class IMChatImageView extends ImageView {
	public IMChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
