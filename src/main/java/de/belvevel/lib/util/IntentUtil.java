/*
 * Builds the intents that open the home screen and the photo upload confirmation, putting the
 * arguments under the extra keys those activities define.
 */
package de.belvevel.lib.util;

import android.content.Context;
import android.content.Intent;

import de.belvevel.lib.photoupload.PhotoUploadConfirmActivity;
import de.belvevel.lib.ui.HomeActivity;

public class IntentUtil {

	/**
	 * Without a URL, Home chooses its own start page.
	 */
	public static Intent buildHomeIntent(Context context, String url) {
		Intent intent = new Intent(context, HomeActivity.class);
		if (url != null) {
			intent.putExtra(HomeActivity.START_URL, url);
		}
		return intent;
	}

	/**
	 * The image travels as a URI string; a null caption or URI is stored as a null extra.
	 */
	public static Intent buildPhotoUploadConfirmIntent(Context context, String caption, String imageUri) {
		return new Intent(context, PhotoUploadConfirmActivity.class)
				.putExtra(PhotoUploadConfirmActivity.EXTRA_CAPTION, caption)
				.putExtra(PhotoUploadConfirmActivity.EXTRA_IMAGE_URI, imageUri);
	}
}
