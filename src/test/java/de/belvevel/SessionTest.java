/*
 * Drives the app from its splash screen against the local ShopServer and checks the session it
 * ends with: guest and stored-credential logins, credentials dropped after a wrong password or a
 * bad launcher answer, the connection error dialog, a push notification's start page, logins made
 * inside the pages, the refresh on resume, logout and the push token upload. Helpers reach the
 * injected SessionController and UserController and the bridge object the web view registered, so
 * a test can play the page's side by calling updateUserData itself.
 */
package de.belvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.support.v7.widget.Toolbar;

import de.belvevel.lib.Injector;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.lib.ui.SplashActivity;
import de.belvevel.lib.util.FirebaseTokenService;
import de.belvevel.lib.util.web.BelvevelJavaScriptInterface;
import de.belvevel.lib.util.web.WebViewController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Launch, session, login sync, logout and push token, from the app's start.
 */
public class SessionTest extends AppTestBase {

	private static SessionController session() {
		return Injector.get(SessionController.class);
	}

	/**
	 * True while UserController holds valid credentials; a false here means the app dropped or
	 * never stored them.
	 */
	private static boolean hasCredentials() {
		return Injector.get(UserController.class).getUserCredentials().isValid();
	}

	/**
	 * Fetches the object registered under the interface name "Android", the same one the pages'
	 * script calls.
	 */
	public static BelvevelJavaScriptInterface bridge(HomeActivity home) {
		return (BelvevelJavaScriptInterface) shadowOf(webView(home)).getJavascriptInterface(WebViewController.JAVASCRIPT_INTERFACE);
	}

	/**
	 * Matches the visible title text and hands the item to onOptionsItemSelected; an unknown title
	 * fails the test rather than passing silently.
	 */
	public static void clickMenuItem(HomeActivity home, String title) {
		Toolbar toolbar = home.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getMenu().size(); i++) {
			MenuItem item = toolbar.getMenu().getItem(i);
			if (title.contentEquals(item.getTitle())) {
				home.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void launchLogsInAsGuestAndOpensHomeAtTheBaseUrl() {
		HomeActivity home = launch();

		assertEquals("http://localhost", loadedUrl(home));
		assertEquals(8, session().getNavigationItems().size() - 1);
		assertFalse(session().isLoggedIn());
		assertEquals("/account/logout", session().getLogoutUrl());
	}

	@Test
	public void storedCredentialsLogInAsThatUser() {
		login("anna@example.com", "secret1");
		launch();

		assertTrue(session().isLoggedIn());
		// The count of 2 comes from the server's session for that user, before any page has
		// reported one.
		assertEquals(2, session().getBasketCount());
	}

	@Test
	public void wrongPasswordClearsCredentialsAndLogsInAsGuest() {
		login("anna@example.com", "wrong");

		launch();

		// After the rejected password the stored credentials are gone and the app continues not
		// logged in.
		assertFalse(hasCredentials());
		assertFalse(session().isLoggedIn());
	}

	@Test
	public void launchWithoutCredentialsDropsAPreviousUsersSessionCookie() throws Exception {
		// The first splash run only waits for the navigation items, which gives the web view a
		// session cookie; the form login through that cookie answers 302. The second launch stores
		// no credentials, so it must not inherit that logged-in cookie.
		startSplash(new Intent());
		await(() -> session().getNavigationItems() != null);
		assertEquals(302, pageRequest("POST", "/account/login", "user=anna@example.com&password=secret1"));

		launch();

		assertFalse(session().isLoggedIn());
	}

	@Test
	public void noServerShowsConnectionErrorWhoseRetryLogsInAgainAndCancelCloses() {
		// With the server stopped, the splash shows a dialog and logs a code under the tag
		// "connection error". The first dialog's negative button makes the app try again, which
		// ends in a new dialog; that dialog's positive button finishes the splash without starting
		// another screen.
		server.stop();
		SplashActivity splash = startSplash(new Intent());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ShadowLog.getLogsForTag("connection error").get(0).msg.contains("code:A1_R1"));

		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void badLoginResultClearsTheCredentialsOnceThenShowsTheLauncherError() throws Exception {
		server.stop();
		AtomicInteger sessions = new AtomicInteger();
		// A plain HttpServer takes port 80 and answers every launcher call with errorCode -1 while
		// counting SESSION calls. Two SESSION calls with the credentials gone afterwards show the
		// app tried once more after clearing them, then showed the launcher error.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		failing.createContext("/api/launcher", x -> {
			if (x.getRequestURI().getQuery().contains("service=SESSION")) {
				sessions.incrementAndGet();
			}
			byte[] body = "{\"status\":{\"errorCode\":-1}}".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		failing.start();
		try {
			login("anna@example.com", "secret1");
			startSplash(new Intent());
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			assertEquals(2, sessions.get());
			assertFalse(hasCredentials());
			assertTrue(ShadowLog.getLogsForTag("connection error").get(0).msg.contains("code:A1_E."));
		} finally {
			// Stopping with no delay frees the port at once, even when an assertion failed, so
			// later tests can start their server.
			failing.stop(0);
		}
	}

	@Test
	public void parcelNotificationOpensTheOrderStatusPage() {
		// The extras travel with the launcher intent through startSplash, and the splash turns
		// orderId 4711 into the order page URL it passes to Home as START_URL.
		Intent push = new Intent().putExtra("type", "parcelNotification").putExtra("orderId", "4711");

		Intent home = awaitStarted(startSplash(push));

		assertEquals("http://localhost/account/orders/4711", home.getStringExtra(HomeActivity.START_URL));
	}

	@Test
	public void guestBasketLeadsToLoginAndPageCredentialsLogInThenOpenTheCart() {
		HomeActivity home = launch();
		// As a guest, the basket item loads the login page and WebViewController keeps the cart
		// URL as its redirect.
		home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_basket));
		assertEquals("http://localhost/account/login", loadedUrl(home));

		// Page data carrying a name and password stores them and logs the app in, after which the
		// kept redirect opens checkout/overview; the count then follows the server's 2, not the 3
		// in the page data.
		bridge(home).updateUserData("{\"result\":{\"userName\":\"anna@example.com\",\"password\":\"secret1\",\"basketCount\":3}}");
		await(() -> "http://localhost/checkout/overview".equals(loadedUrl(home)));

		assertTrue(hasCredentials());
		assertTrue(session().isLoggedIn());
		assertEquals(2, session().getBasketCount());
	}

	@Test
	public void pageLoginWithoutCredentialsLogsTheAppInThroughTheSessionCookie() throws Exception {
		HomeActivity home = launch();
		// The login happens through pageRequest with the web view's cookie, so the bridge data
		// that follows carries no credentials; the app must find the logged-in session from the
		// cookie alone and still store none.
		loadPage(home, "http://localhost/account/login");
		pageRequest("POST", "/account/login", "user=anna@example.com&password=secret1");

		bridge(home).updateUserData("{\"result\":{\"basketCount\":2}}");
		await(() -> session().isLoggedIn());

		assertFalse(hasCredentials());
	}

	@Test
	public void resumeWithWelcomeMessageButNoCredentialsRefreshesTheSession() throws Exception {
		login("anna@example.com", "secret1");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				awaitStarted(startSplash(new Intent()))).setup();
		// Credentials are cleared and the server session logged out behind Home's back, so the app
		// still believes it is logged in until pause and resume make it refresh the session.
		Injector.get(UserController.class).clearUserCredentials();
		pageRequest("GET", "/account/logout", null);

		home.pause().resume();

		await(() -> !session().isLoggedIn());
	}

	@Test
	public void logoutItemAndLinkLogOutAndLoadTheLogoutPage() {
		login("marco@example.com", "secret2");
		HomeActivity home = launch();
		assertEquals("5", ToolbarTest.badge(home).getText().toString());

		// "Esci" is the logout item's title. Selecting it loads the logout page; loading that page
		// must leave no credentials, no login, no Esci item and an invisible badge. The last check
		// shows a link to the logout URL is still taken over by the app instead of loaded by the
		// web view.
		clickMenuItem(home, "Esci");
		await(() -> "http://localhost/account/logout".equals(loadedUrl(home)));
		loadPage(home, "http://localhost/account/logout");
		assertFalse(hasCredentials());
		assertFalse(session().isLoggedIn());
		assertFalse(ToolbarTest.visibleTitles(home).contains("Esci"));
		assertEquals(View.INVISIBLE, ToolbarTest.badge(home).getVisibility());

		assertTrue(shadowOf(webView(home)).getWebViewClient().shouldOverrideUrlLoading(webView(home),
				"http://localhost/account/logout"));
	}

	@Test
	public void newPushTokenReachesTheServerAndEachLoginSendsIt() {
		login("anna@example.com", "secret1");
		// The token service sends the new token with the stored user's email right away; the
		// launch's login sends it again, hence a second subscription with the same token.
		Robolectric.setupService(FirebaseTokenService.class).onNewToken("token-1");
		Map<String, String> subscription = server.subscriptions().get(0);
		assertEquals("anna@example.com", subscription.get("userEmail"));
		assertEquals("token-1", subscription.get("deviceTokenNew"));

		launch();

		await(() -> server.subscriptions().size() == 2);
		assertEquals("token-1", server.subscriptions().get(1).get("deviceTokenNew"));
	}
}
