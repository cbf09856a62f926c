package de.belvevel.lib.login;

import android.webkit.CookieManager;

/**
 * The launcher API and the web view share the web view's cookie store, so its session cookie is
 * the session of both.
 */
public class CookieUtil {

	/**
	 * Writes the cookies, the session cookie among them, to persistent storage.
	 */
	public static void syncSessionCookie() {
		CookieManager.getInstance().flush();
	}

	public static void deleteSessionCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookies(null);
		cookieManager.flush();
	}
}
