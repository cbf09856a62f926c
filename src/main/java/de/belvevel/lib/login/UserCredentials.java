package de.belvevel.lib.login;

import android.text.TextUtils;

/**
 * A user's login. Two instances are the same credentials only when they are the same object, so
 * credentials read again from storage count as new ones.
 */
public class UserCredentials {

	private final String username;
	private final String password;

	public UserCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}
}
