package de.belvevel.lib.util.web;

import android.webkit.WebView;

public class WebUtil {

	private static final String HTTP = "http:";
	private static final String HTTPS = "https:";

	/**
	 * Joins a base URL and a relative URL with exactly one slash between them.
	 */
	public static String buildUrl(String baseUrl, String relativeUrl) {
		if (relativeUrl == null || relativeUrl.isEmpty()) {
			return baseUrl;
		}
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return relativeUrl.startsWith("/") ? base + relativeUrl : base + "/" + relativeUrl;
	}

	/**
	 * A page shown over https keeps its links on https.
	 */
	public static String makeHttpsScheme(WebView webView, String url) {
		String currentUrl = webView.getUrl();
		if (currentUrl != null && currentUrl.startsWith(HTTPS) && url.startsWith(HTTP)) {
			return HTTPS + url.substring(HTTP.length());
		}
		return url;
	}
}
