/*
 * Runs the app's launch once under Robolectric against the local ShopServer and prints what Home
 * shows: its class, last loaded page, toolbar title, menu items and basket badge. main runs this
 * single test through JUnit, prints each failure's trace and exits with 0 on success, 1 otherwise.
 * The launcher intent decides which activity starts, and the splash screen's own started intent
 * decides the next one, so no screen class is named here.
 */
package de.belvevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.readystatesoftware.viewbadger.BadgeView;

import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.login.UserController;
import de.belvevel.lib.login.UserCredentials;
import de.belvevel.lib.Injector;
import de.belvevel.server.ShopServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does, under Robolectric (the app's host here), against the shop's
 * server stand-in on this machine, and prints what Home shows. The system properties start.user and
 * start.password log in with stored credentials, as a returning user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The base URL has to point at the local server before any activity is built.
		UrlUtil.setUrl(ShopServer.start().url());
		Context context = RuntimeEnvironment.getApplication();
		// An empty or absent start.user stores no credentials, so the launch runs without a stored
		// login.
		String user = System.getProperty("start.user", "");
		if (!user.isEmpty()) {
			Injector.get(UserController.class).setUserCredentials(
					new UserCredentials(user, System.getProperty("start.password")));
		}

		// The package manager resolves the launch intent from the manifest, giving the same entry
		// activity and intent a real launcher start would use.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		if (BuildConfig.DEBUG) {
			// A debug build asks for the backend first: the local server is its third entry.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			System.out.println("Backend: " + UrlUtil.getUrl());
		}
		Intent next = null;
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each
		// turn so the splash screen's posted work runs, and stops once it has started another
		// activity.
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new IllegalStateException("the splash screen opened no screen: is the server stand-in on port 80 up?");
		}
		// Builds the activity the splash screen asked for with that same intent, so its extras
		// arrive; the 100 ms idle lets its startup work settle before the views are read.
		Activity home = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

		Toolbar toolbar = home.findViewById(R.id.toolbar);
		System.out.println("Screen:  " + home.getClass().getSimpleName());
		System.out.println("Page:    " + shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
		System.out.println("Toolbar: " + (toolbar.getTitle() == null ? "logo" : "title " + toolbar.getTitle()));
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("Menu:    " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
		}
		View basket = home.findViewById(R.id.action_basket);
		BadgeView badge = null;
		// The badge is a sibling of the basket item's view, so the loop scans the parent's
		// children and keeps the last BadgeView found; without a basket view the loop never runs.
		for (int i = 0; basket != null && i < ((android.view.ViewGroup) basket.getParent()).getChildCount(); i++) {
			View child = ((android.view.ViewGroup) basket.getParent()).getChildAt(i);
			if (child instanceof BadgeView) {
				badge = (BadgeView) child;
			}
		}
		// A badge that exists but is not visible prints the same "no badge" as a missing one.
		System.out.println("Basket:  " + (badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText() : "no badge"));
	}
}
