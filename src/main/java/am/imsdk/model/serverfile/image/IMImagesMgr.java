/*
 * Keeps one IMImagePhoto per file ID for the whole process, so all callers share one lazily loaded
 * bitmap. New bitmaps get a generated ID. Thumbnails are made fresh on each call and never cached.
 */
package am.imsdk.model.serverfile.image;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.UUID;

/**
 * The photos by file ID.
 */
public final class IMImagesMgr {
	private static IMImagesMgr sInstance;
	private final HashMap<String, IMImagePhoto> mPhotos = new HashMap<>();

	public static synchronized IMImagesMgr getInstance() {
		if (sInstance == null) {
			sInstance = new IMImagesMgr();
		}
		return sInstance;
	}

	/**
	 * A new photo of the bitmap, with a new file ID.
	 */
	public synchronized IMImagePhoto getPhoto(Bitmap bitmap) {
		// "p" followed by a random UUID without its dashes, so every generated ID is 33 characters
		// long.
		String fileID = "p" + UUID.randomUUID().toString().replace("-", "");
		IMImagePhoto photo = new IMImagePhoto(fileID, bitmap);
		mPhotos.put(fileID, photo);
		return photo;
	}

	public synchronized IMImagePhoto getPhoto(String fileID) {
		// An unknown ID gets a photo with no bitmap, which loads from disk on its first getBitmap.
		return mPhotos.computeIfAbsent(fileID, id -> new IMImagePhoto(id, null));
	}

	/**
	 * A photo, not kept, holding the photo's bitmap scaled to width x height (null without).
	 */
	public IMImagePhoto getThumbnail(String fileID, int width, int height) {
		Bitmap bitmap = getPhoto(fileID).getBitmap();
		// Scales to exactly width x height, so the aspect ratio is kept only if the caller passes
		// a matching size, such as one computed with getPhotoScale.
		return new IMImagePhoto(fileID, bitmap == null || width <= 0 || height <= 0 ? null
				: Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
