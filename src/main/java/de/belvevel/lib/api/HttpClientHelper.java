package de.belvevel.lib.api;

import android.webkit.CookieManager;

import com.squareup.okhttp.OkHttpClient;

import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The launcher API's HTTP client. Its cookies are the web view's, so the API and the pages share one
 * session.
 */
public class HttpClientHelper {

	private static OkHttpClient okHttpClient;

	public static synchronized OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
			okHttpClient.setCookieHandler(new WebViewCookieHandler());
		}
		return okHttpClient;
	}

	/**
	 * The Retrofit client on the shared OkHttp client. OkHttp refuses a POST without a body, so the
	 * launcher API's body-less POSTs get an empty one.
	 */
	public static Client getClient() {
		return new OkClient(getOkHttpClient()) {
			@Override
			public Response execute(Request request) throws IOException {
				if ("POST".equals(request.getMethod()) && request.getBody() == null) {
					request = new Request(request.getMethod(), request.getUrl(), request.getHeaders(),
							new TypedByteArray("text/plain", new byte[0]));
				}
				return super.execute(request);
			}
		};
	}

	private static class WebViewCookieHandler extends CookieHandler {

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
			String cookie = CookieManager.getInstance().getCookie(uri.toString());
			if (cookie == null) {
				return Collections.emptyMap();
			}
			return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
		}

		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) {
			for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String cookie : header.getValue()) {
						CookieManager.getInstance().setCookie(uri.toString(), cookie);
					}
				}
			}
		}
	}
}
