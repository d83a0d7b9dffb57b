/*
 * Shows a user's photo by file ID, falling back to a bundled default picture, and clips every draw
 * to a rounded rectangle the size of the view.
 */
package imsdk.views;

import am.imsdk.model.serverfile.image.IMImagesMgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import imsdk.common.util.ResourceUtil;

/**
 * An avatar: a picture with rounded corners.
 */
public final class RoundedImageView extends ImageView {
	private final Path mPath = new Path();
	/**
	 * Zero until setCornerRadius is called, which gives square corners.
	 */
	private float mCornerRadius;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		invalidate();
	}

	/**
	 * Shows the photo with this file ID, or the im_imsdk_default picture while it is not here.
	 */
	public void setFileID(String fileID) {
		// A null or empty file ID skips the lookup; a photo with no bitmap yields null here too
		// and so gets the default.
		Bitmap bitmap = fileID == null || fileID.isEmpty() ? null : IMImagesMgr.getInstance().getPhoto(fileID).getBitmap();
		if (bitmap == null) {
			setImageResource(ResourceUtil.getIdentifier(getContext(), "drawable", "im_imsdk_default"));
		} else {
			setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw, so it follows size changes; for example, radius 8 on
		// a 48x48 view rounds each corner with an 8-pixel arc.
		mPath.reset();
		mPath.addRoundRect(0, 0, getWidth(), getHeight(), mCornerRadius, mCornerRadius, Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
