package de.belvevel.lib.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.belvevel.R;

/**
 * Asks for the runtime permissions; the request codes are 0 for scanning, 1 for the camera and 2
 * for the gallery, as the activity's result handling expects.
 */
public class PermissionUtil {

	public static boolean requestPermissionsForScan(Activity activity) {
		return requestPermissions(activity, 0, Manifest.permission.CAMERA);
	}

	public static boolean requestPermissionsForCamera(Activity activity) {
		return requestPermissions(activity, 1, Manifest.permission.CAMERA);
	}

	public static boolean requestPermissionsForGallery(Activity activity) {
		return requestPermissions(activity, 2, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static boolean verifyPermissions(int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The message that names the first denied permission; an interrupted request has no results,
	 * so it names the first one asked for.
	 */
	public static int getStringIdForPermissions(String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				return Manifest.permission.CAMERA.equals(permissions[i])
						? R.string.permission_denied_camera : R.string.permission_denied_storage;
			}
		}
		return R.string.permission_denied_storage;
	}

	/**
	 * True when the permission is granted; else it is asked for and the answer arrives in the
	 * activity's onRequestPermissionsResult.
	 */
	private static boolean requestPermissions(Activity activity, int requestCode, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		return false;
	}
}
