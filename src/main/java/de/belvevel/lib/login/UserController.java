package de.belvevel.lib.login;

import android.content.SharedPreferences;

/**
 * Keeps the user's credentials in shared preferences; each read builds new credentials from them.
 */
public class UserController {

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	private final SharedPreferences sharedPreferences;

	public UserController(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public UserCredentials getUserCredentials() {
		return new UserCredentials(sharedPreferences.getString(KEY_USERNAME, null),
				sharedPreferences.getString(KEY_PASSWORD, null));
	}

	public void setUserCredentials(UserCredentials userCredentials) {
		sharedPreferences.edit()
				.putString(KEY_USERNAME, userCredentials.getUsername())
				.putString(KEY_PASSWORD, userCredentials.getPassword())
				.apply();
	}

	public void clearUserCredentials() {
		sharedPreferences.edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply();
	}

	/**
	 * The user name without its mail domain, with every character other than letters, '-' and
	 * space turned into a space, so the upload form's filter lets it pass.
	 */
	public String getSafeUserName() {
		String username = getUserCredentials().getUsername();
		if (username == null) {
			return "";
		}
		int at = username.indexOf('@');
		String name = at < 0 ? username : username.substring(0, at);
		return name.replaceAll("[^\\p{L} -]+", " ").trim();
	}
}
