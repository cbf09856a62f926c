/*
 * Keeps one process-wide base URL in a static field, set by init from the base_url resource or by
 * setUrl. Absolute URLs, the scheme-plus-host base and home detection are all derived from it.
 * getAbsoluteUrl and getBaseUrl need the field set first. The isUrl checks are plain substring
 * tests on the whole URL.
 */
package de.belvevel.lib.api;

import android.content.Context;
import android.net.Uri;

import de.belvevel.R;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtil {

	public static final String URL_CART = "/checkout/overview";
	public static final String URL_SEARCH = "/esearch.htm#q=";

	private static final String SCHEME_APP = "app";
	private static final String SCHEME_NATIVE = "native";

	private static final String SLASH = "/";

	/**
	 * Null until init or setUrl runs; getAbsoluteUrl then throws from startsWith(null).
	 */
	private static String baseUrl = null;

	public static String getAbsoluteUrl(String relOrAbsUrl) {

		String absUrl = relOrAbsUrl;
		if (!absUrl.startsWith(baseUrl)) {

			if (!baseUrl.endsWith(SLASH) && !absUrl.startsWith(SLASH)) {
				absUrl = SLASH + absUrl;
			}

			absUrl = baseUrl.concat(absUrl);
		}

		return absUrl;
	}

	public static String getBaseUrl() {
		Uri baseUri = Uri.parse(baseUrl);
		return baseUri.getScheme() + "://" + getURLDomain(baseUrl);
	}

	public static String getPath(String url) {
		String path = null;
		if (url != null) {
			Uri uri = Uri.parse(url);
			path = uri.getPath();
		}

		return path;
	}

	public static String getURLDomain(String url) {

		String domain;
		try {
			URI uri = new URI(url);
			domain = uri.getHost();
		} catch (URISyntaxException e) {
			// An unparseable URL is used whole as the domain, with at most one trailing slash
			// trimmed below.
			domain = url;
		}

		if (domain.endsWith(SLASH)) {
			domain = domain.substring(0, domain.length() - 1);
		}

		return domain;
	}

	public static String getUrl() {
		return baseUrl;
	}

	public static void setUrl(String url) {
		baseUrl = url;
	}

	public static void init(Context context) {
		baseUrl = context.getString(R.string.base_url);
	}

	public static boolean isHome(String urlString) {

		boolean retValue = false;

		if (urlString != null) {
			Uri url = Uri.parse(urlString);
			String urlPath = url.getPath();
			String urlScheme = url.getScheme();

			if (urlPath != null
					&& isSchemeNeitherNativeNorApp(urlScheme)
					&& (urlPath.isEmpty() || SLASH.equals(urlPath))) {
				retValue = true;
			}
		}

		return retValue;
	}

	/**
	 * Matches the text anywhere, including inside a query string.
	 */
	public static boolean isUrlBarcodeScanner(String url) {
		return url.contains("native://barcode");
	}

	public static boolean isUrlCart(String url) {
		return url.contains(URL_CART);
	}

	public static boolean isUrlNativePhotoUpload(String url) {
		return url.contains("native://photoupload");
	}

	public static boolean isUrlSearch(String url) {
		return url.contains(URL_SEARCH);
	}

	private static boolean isSchemeNeitherNativeNorApp(String scheme) {
		return !SCHEME_NATIVE.equals(scheme) && !SCHEME_APP.equals(scheme);
	}
}
