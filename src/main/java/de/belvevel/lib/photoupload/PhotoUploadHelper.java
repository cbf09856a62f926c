package de.belvevel.lib.photoupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files for the pictures of the photo upload.
 */
public class PhotoUploadHelper {

	private static final String TAG = PhotoUploadHelper.class.getName();

	private static final int JPEG_QUALITY = 90;

	/**
	 * The Uri of a new picture file in the app's pictures folder, for the camera to write to.
	 */
	public Uri getOutputMediaFileUri(Context context) {
		File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
	}

	/**
	 * The bitmap as a JPEG file of the app; null when there is no bitmap or it can't be written.
	 */
	public File getFileFromBitmap(Bitmap bitmap, Context context) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(context.getCacheDir(), "upload.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				return file;
			}
		} catch (IOException e) {
			Log.e(TAG, "picture not written", e);
		}
		return null;
	}
}
