package de.belvevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.login.UserCredentials;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.lib.ui.SplashActivity;
import de.belvevel.server.ShopServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the shop's server stand-in on this machine and the app as its launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ShopServer server;

	@Before
	public void startServer() {
		server = ShopServer.start();
		server.reset();
		UrlUtil.setUrl(server.url());
	}

	/**
	 * Runs the main looper until the condition holds, while the app's calls run in the background.
	 */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static Intent awaitStarted(Activity activity) {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static void login(String user, String password) {
		Injector.get(UserController.class).setUserCredentials(new UserCredentials(user, password));
	}

	protected static SplashActivity startSplash(Intent intent) {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.belvevel");
		return Robolectric.buildActivity(SplashActivity.class, launcher.putExtras(intent)).setup().get();
	}

	/**
	 * Launches the app and returns Home once the splash screen has opened it.
	 */
	protected static HomeActivity launch() {
		return Robolectric.buildActivity(HomeActivity.class, awaitStarted(startSplash(new Intent()))).setup().get();
	}

	/**
	 * A request of the shop's pages in the app's session, as the web view would send it.
	 */
	protected static int pageRequest(String method, String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://localhost"));
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	protected static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	protected static String loadedUrl(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/**
	 * Plays the web view's part for a page load, which Robolectric's web view doesn't do.
	 */
	protected static void loadPage(Activity activity, String url) {
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		webView.loadUrl(url);
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
