package de.belvevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.LauncherApi;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.login.UserController;

import javax.inject.Inject;

import retrofit.RetrofitError;

/**
 * Keeps the push token. A new one is sent at once, with the old one, for the stored user; every
 * login sends the kept token again.
 */
public class FirebaseTokenService extends FirebaseMessagingService {

	private static final String TAG = FirebaseTokenService.class.getName();

	private static final String KEY_FIREBASE_TOKEN = "firebaseToken";

	@Inject
	UserController userController;
	@Inject
	SharedPreferences sharedPreferences;

	public static String getFirebaseToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FIREBASE_TOKEN, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Injector.inject(this);
	}

	/**
	 * Runs off the main thread, so the subscription is sent synchronously.
	 */
	@Override
	public void onNewToken(String token) {
		String oldToken = sharedPreferences.getString(KEY_FIREBASE_TOKEN, null);
		sharedPreferences.edit().putString(KEY_FIREBASE_TOKEN, token).apply();
		try {
			new LauncherApi(UrlUtil.getBaseUrl()).subscriptionSynchronous(
					userController.getUserCredentials().getUsername(), token, oldToken);
		} catch (RetrofitError error) {
			Log.e(TAG, "subscription failed", error);
		}
	}
}
