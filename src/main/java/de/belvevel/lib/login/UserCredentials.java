/*
 * An immutable pair of user name and password. isValid requires both to be non-empty. equals
 * compares both with TextUtils.equals, so two null names count as equal.
 */
package de.belvevel.lib.login;

import android.text.TextUtils;

/**
 * A user's login; credentials with the same user name and password are equal.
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

	@Override
	public boolean equals(Object other) {
		return other instanceof UserCredentials
				&& TextUtils.equals(username, ((UserCredentials) other).username)
				&& TextUtils.equals(password, ((UserCredentials) other).password);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal fields give the same joined string, with null written as "null".
		return (username + ":" + password).hashCode();
	}
}
