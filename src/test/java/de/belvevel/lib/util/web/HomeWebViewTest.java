/*
 * Tests HomeActivity's web view under Robolectric by calling BelvevelWebViewClient's callbacks,
 * and the chrome client's progress callback, directly with the URLs and errors a real load would
 * bring. The helpers read the client off the web view, check the "connection error" log for a
 * reported code, press a button of the latest alert and return the URL a fresh home loads for an
 * intent.
 */
package de.belvevel.lib.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.belvevel.AppTestBase;
import de.belvevel.R;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.lib.ui.util.ProgressBarLoadingDialog;
import de.belvevel.lib.ui.util.ProgressBarLoadingDialogDim;
import de.belvevel.lib.util.IntentUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Home's web view: start page, loading, toolbar, back, error dialogs and the client's rules. The
 * test plays the web view's part by calling its client as a page load would.
 */
public class HomeWebViewTest extends AppTestBase {

	private static BelvevelWebViewClient client(HomeActivity home) {
		return (BelvevelWebViewClient) shadowOf(webView(home)).getWebViewClient();
	}

	/**
	 * The code sits between "code:" and a dot, so the match is exact: reported("TIMEOUT") looks
	 * for "code:TIMEOUT." and does not match the load error's "code:A3_TIMEOUT.".
	 */
	private static boolean reported(String code) {
		return ShadowLog.getLogsForTag("connection error").stream().anyMatch(log -> log.msg.contains("code:" + code + "."));
	}

	/**
	 * Idling the main looper runs the work the click left queued, such as starting or finishing an
	 * activity, before the test checks anything.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call builds a new home, so the start URLs of different intents cannot affect one
	 * another.
	 */
	private static String startUrl(Intent intent) {
		return loadedUrl(Robolectric.buildActivity(HomeActivity.class, intent).setup().get());
	}

	@Test
	public void homeLoadsTheStartUrlOrDeepLinkOrBaseUrlAndDoesNotReloadOnResume() {
		// An explicit start URL on the base host is loaded as given, and a belvevel: link's path
		// is put under the base URL. Another scheme, or a start URL on another host such as
		// localhost.example.com, falls back to the base URL, so the host must match exactly.
		assertEquals("http://localhost/magazine", startUrl(IntentUtil.buildHomeIntent(RuntimeEnvironment.getApplication(), "http://localhost/magazine")));
		assertEquals("http://localhost/account/orders", startUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("belvevel:account/orders"))));
		assertEquals("http://localhost", startUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("other:account"))));
		assertEquals("http://localhost", startUrl(IntentUtil.buildHomeIntent(RuntimeEnvironment.getApplication(), "http://localhost.example.com/magazine")));

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Once a page is loaded, pausing and resuming must keep it instead of loading the start
		// page again.
		webView(home.get()).loadUrl("http://localhost/service");
		home.pause().resume();
		assertEquals("http://localhost/service", loadedUrl(home.get()));
	}

	@Test
	public void pageLoadShowsLoadingAndProgressThenTheToolbarOfItsSection() {
		HomeActivity home = launch();
		WebView webView = webView(home);
		Toolbar toolbar = home.findViewById(R.id.toolbar);

		// A section page opens with the dimmed loading dialog, and progress 50 makes the toolbar's
		// bar visible at 50.
		client(home).onPageStarted(webView, "http://localhost/service", null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressBarLoadingDialogDim);
		assertTrue(home.isLoadingDialogShowing());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		ProgressBar progress = home.findViewById(R.id.toolbarProgressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(50, progress.getProgress());

		// loadUrl makes the page the web view's current one before the client is told that it has
		// finished.
		webView.loadUrl("http://localhost/service");
		client(home).onPageFinished(webView, "http://localhost/service");
		// The page sets its title through the bridge with an HTML entity, which the toolbar must
		// show decoded: "Servizio &amp; aiuto" becomes "Servizio & aiuto". A section page also
		// hides the logo and shows the up arrow.
		de.belvevel.SessionTest.bridge(home).setActivityTitle("Servizio &amp; aiuto");
		assertFalse(home.isLoadingDialogShowing());
		assertEquals("Servizio & aiuto", toolbar.getTitle().toString());
		assertEquals(View.GONE, home.findViewById(R.id.logo_toolbar).getVisibility());
		assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// The base URL takes the plain loading dialog, not the dimmed one, and once loaded it
		// shows the logo and no title.
		webView.loadUrl("http://localhost");
		client(home).onPageStarted(webView, "http://localhost", null);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressBarLoadingDialogDim);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressBarLoadingDialog);
		client(home).onPageFinished(webView, "http://localhost");
		assertNull(toolbar.getTitle());
		assertEquals(View.VISIBLE, home.findViewById(R.id.logo_toolbar).getVisibility());
	}

	@Test
	public void logoLeadsHome() {
		HomeActivity home = launch();
		loadPage(home, "http://localhost/service");

		// The logo starts a home with no start URL and closes the current one.
		home.findViewById(R.id.logo_toolbar).performClick();

		assertNull(shadowOf(home).getNextStartedActivity().getStringExtra(HomeActivity.START_URL));
		assertTrue(home.isFinishing());
	}

	@Test
	public void backAndUpStepBackThroughTheHistoryThenCloseHome() {
		HomeActivity home = launch();
		// With two history entries, up makes one goBack call and leaves home open; back then
		// finishes home.
		shadowOf(webView(home)).pushEntryToHistory("http://localhost");
		shadowOf(webView(home)).pushEntryToHistory("http://localhost/service");

		home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void recreatedHomeRestoresTheWebHistory() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		shadowOf(webView(home.get())).pushEntryToHistory("http://localhost");
		shadowOf(webView(home.get())).pushEntryToHistory("http://localhost/service");

		// Recreation must restore the whole history, not just the current page: entry 1 is still
		// /service.
		home.recreate();

		assertEquals("http://localhost/service", loadedUrl(home.get()));
		assertEquals("http://localhost/service", webView(home.get()).copyBackForwardList().getItemAtIndex(1).getUrl());
	}

	@Test
	public void loadErrorShowsTheRetryDialogWhoseRetryReloadsThePage() {
		HomeActivity home = launch();

		// Error -8 is reported as A3_TIMEOUT, while -2 is reported by its number, as A3_-2.
		client(home).onReceivedError(webView(home), -8, "timeout", "http://localhost");
		assertTrue(reported("A3_TIMEOUT"));
		client(home).onReceivedError(webView(home), -2, "host lookup", "http://localhost");
		assertTrue(reported("A3_-2"));

		// The negative button retries: it starts a new home on the failed URL and finishes this
		// one.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://localhost", shadowOf(home).getNextStartedActivity().getStringExtra(HomeActivity.START_URL));
		assertTrue(home.isFinishing());
	}

	@Test
	public void sslErrorCancelsTheLoadAndItsDialogClosesHome() {
		HomeActivity home = launch();
		// A one-element array lets the anonymous handler record that cancel was called.
		boolean[] cancelled = new boolean[1];
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};

		// SSL_UNTRUSTED is 3 and is reported as A3_S_3; the looper is idled so that queued work
		// runs before the checks, and the dialog's positive button then closes home.
		client(home).onReceivedSslError(webView(home), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(cancelled[0]);
		assertTrue(reported("A3_S_3"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void pageSlowerThanTheTimeoutShowsTheSlowConnectionDialog() {
		HomeActivity home = launch();
		String url = "http://localhost/magazine";
		// A page on the base host is not overridden. Running the timeout task by hand imitates its
		// timer firing before the page finished, which must show the slow connection dialog and
		// report TIMEOUT.
		assertFalse(client(home).shouldOverrideUrlLoading(webView(home), url));

		client(home).new LoadingWithTimeoutTask(url).run();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.label_connection_info_headline), shadowOf(dialog).getTitle().toString());
		assertTrue(reported("TIMEOUT"));
	}

	@Test
	public void clientOpensPaymentPagesInTheBrowserBlocksOptimizelyAndReinjectsOnBasketChanges() {
		HomeActivity home = launch();
		WebView webView = webView(home);
		// From the payment page, a link to another host returns true and goes to the browser as an
		// ACTION_VIEW intent.
		webView.loadUrl("http://localhost/checkout/payment");

		assertTrue(client(home).shouldOverrideUrlLoading(webView, "https://pay.example.com/order/1"));
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://pay.example.com/order/1", browser.getDataString());

		// The blocked script gets a response with null data, while the shop's own script gets
		// null, which leaves the load to the web view.
		assertNull(client(home).shouldInterceptRequest(webView, "https://cdn.optimizely.com/js/1.js").getData());
		assertNull(client(home).shouldInterceptRequest(webView, "http://localhost/js/shop.js"));

		// No script has run yet; a basket quantity change seen in onLoadResource must make the
		// client evaluate its script again.
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());
		client(home).onLoadResource(webView, "http://localhost/cart/changeArticleQuantity?id=1");
		assertNotNull(shadowOf(webView).getLastEvaluatedJavascript());
	}
}
