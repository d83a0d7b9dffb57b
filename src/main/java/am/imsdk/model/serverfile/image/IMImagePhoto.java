/*
 * Wraps a server file ID with a bitmap that is loaded lazily. getBitmap reads the file at
 * DTFileTool.getFilePath(fileID) once it exists, and saveFile writes the bitmap back there as PNG.
 * Instances are made by IMImagesMgr.
 */
package am.imsdk.model.serverfile.image;

import am.dt.lib.io.file.DTFileTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A photo kept as a server file: its bitmap in memory, else read from the file's bytes here.
 */
public final class IMImagePhoto {
	public String mFileID;
	private Bitmap mBitmap;

	IMImagePhoto(String fileID, Bitmap bitmap) {
		mFileID = fileID;
		mBitmap = bitmap;
	}

	/**
	 * The bitmap, or null while the file is not stored here.
	 */
	public Bitmap getBitmap() {
		if (mBitmap == null && mFileID != null) {
			String path = DTFileTool.getFilePath(mFileID);
			// Checked on every call while the bitmap is null, so a photo requested before its
			// download ends shows once the file arrives.
			if (new File(path).isFile()) {
				mBitmap = BitmapFactory.decodeFile(path);
			}
		}
		return mBitmap;
	}

	public int getWidth() {
		Bitmap bitmap = getBitmap();
		// 0 when there is no bitmap yet, as for a photo still downloading.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		Bitmap bitmap = getBitmap();
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * Stores the bitmap as PNG bytes where the server file's bytes live.
	 */
	public void saveFile() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Nothing is written without a bitmap or when compress fails.
		if (mBitmap != null && mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
			DTFileTool.writeBytes(DTFileTool.getFilePath(mFileID), out.toByteArray());
		}
	}
}
