/*
 * Checks the app's debug tools under Robolectric: the beacons the monitoring agent sends to the
 * local test server on startup and on error dialogs, the trace file written for each loaded page
 * and listed by the trace view, and the backend chooser started from the splash screen.
 */
package de.belvevel.lib.util.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.belvevel.AppTestBase;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.ui.HomeActivity;
import de.belvevel.lib.ui.SplashActivity;
import de.belvevel.lib.ui.util.BackendDialogController;
import de.belvevel.server.ShopServer;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Monitoring beacons, the trace log and the backend chooser.
 */
public class DebugToolsTest extends AppTestBase {

	/**
	 * Each beacon the server received carries its kind as "kind=startup" or "kind=error", so a
	 * substring match picks it out.
	 */
	private boolean hasBeacon(String kind) {
		return server.beacons().stream().anyMatch(beacon -> beacon.contains("kind=" + kind));
	}

	@Test
	public void launchSendsAStartupBeaconAndEachErrorDialogAnErrorBeacon() {
		HomeActivity home = launch();
		// Beacons go out on a background thread, so the test polls rather than checking at once.
		await(() -> hasBeacon("startup"));

		WebView webView = webView(home);
		// Error -2 is a failed host lookup; the error dialog it leads to must send its own beacon.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://localhost");

		await(() -> hasBeacon("error"));
	}

	@Test
	public void eachLoadedPageWritesTheTracesAndTheTraceViewListsThem() throws Exception {
		HomeActivity home = launch();
		loadPage(home, "http://localhost/service");
		// The trace file fills asynchronously after the page load. It must hold the start marker,
		// and the trace view, whose content is a scroll view wrapping one text view, must show the
		// finish marker.
		await(() -> TraceWriter.getTraceFile(home).length() > 0);
		assertTrue(new String(Files.readAllBytes(TraceWriter.getTraceFile(home).toPath())).contains("START USER AGENT"));

		ViewTracesActivity traces = Robolectric.buildActivity(ViewTracesActivity.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) traces.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("FINISH USER AGENT"));
	}

	@Test
	public void chosenBackendIsUsedAndLoggedInTo() {
		// With the server down, the splash screen ends in an alert. The server is then started
		// again, and the URL is set to another backend so that the chooser's effect shows.
		server.stop();
		SplashActivity splash = startSplash(new Intent());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShopServer.start();
		UrlUtil.setUrl("https://www.belvevel.it");

		new BackendDialogController(splash, splash).startBackendSelection();
		// Item 2 picks the local server; idling runs the work the click queued, after which the
		// URL, the toast and the start of home follow from that choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("http://localhost", UrlUtil.getUrl());
		assertEquals("Using localhost", ShadowToast.getTextOfLatestToast());
		assertEquals(HomeActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
	}
}
