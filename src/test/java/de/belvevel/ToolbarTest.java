/*
 * Checks the Home toolbar built from the session, against the local ShopServer: the order and
 * icons of the navigation items, which items show per page section and login state, the search
 * field, the basket badge fed first by the session and then by the page bridge, and the barcode
 * link from camera permission to scan search. The helpers read the toolbar's menu in order and
 * find the badge view placed beside the basket item, which other test classes reuse.
 */
package de.belvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.readystatesoftware.viewbadger.BadgeView;

import de.belvevel.lib.ui.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The toolbar built from the session: navigation menu, search, basket and barcode search.
 */
public class ToolbarTest extends AppTestBase {

	private static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Hidden items are left out, so the lists compare only what a user would see, in menu order.
	 */
	static List<String> visibleTitles(Activity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu(activity).size(); i++) {
			MenuItem item = menu(activity).getItem(i);
			if (item.isVisible()) {
				titles.add(item.getTitle().toString());
			}
		}
		return titles;
	}

	static BadgeView badge(Activity activity) {
		// Idles the looper 100 ms first so posted badge updates are applied; null means no
		// BadgeView sits beside the basket item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.action_basket).getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) parent.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void menuHoldsTheSessionItemsSortedWithIconsAndAClickLoadsThePage() {
		HomeActivity home = launch();

		// A guest sees exactly these seven titles in this order, without the logout item a
		// logged-in user gets. The search item carries an icon while the seventh, Servizio, has
		// none.
		assertEquals(List.of("Home", "Cerca", "Carrello", "Il mio account", "Scanner", "Magazine", "Servizio"),
				visibleTitles(home));
		assertNotNull(menu(home).findItem(R.id.action_search).getIcon());
		assertNull(menu(home).getItem(6).getIcon());

		SessionTest.clickMenuItem(home, "Servizio");
		assertEquals("http://localhost/service", loadedUrl(home));
	}

	@Test
	public void itemsAreShownPerSectionAndLogin() {
		login("anna@example.com", "secret1");
		HomeActivity home = launch();
		assertTrue(visibleTitles(home).contains("Esci"));

		// On a checkout page only Home stays visible; the photo upload page shows the photo item
		// with two sub-entries and hides the basket.
		loadPage(home, "http://localhost/checkout/address");
		assertEquals(List.of("Home"), visibleTitles(home));

		loadPage(home, "http://localhost/photoupload/upload");
		MenuItem photo = menu(home).findItem(R.id.action_photo);
		assertTrue(photo.isVisible());
		assertEquals(2, photo.getSubMenu().size());
		assertFalse(menu(home).findItem(R.id.action_basket).isVisible());
	}

	@Test
	public void searchItemOpensTheFieldAndAQueryLoadsTheSearchPage() {
		HomeActivity home = launch();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		SearchView field = home.findViewById(R.id.search_bar);
		assertEquals(View.VISIBLE, field.getVisibility());

		// A blank query loads nothing, so the page stays at the base URL. A real query goes after
		// #q= on esearch.htm with spaces form-encoded as +, for example "divano letto" to
		// divano+letto, and hides the field again.
		field.setQuery(" ", true);
		assertEquals("http://localhost", loadedUrl(home));

		field.setQuery("divano letto", true);
		assertEquals("http://localhost/esearch.htm#q=divano+letto", loadedUrl(home));
		assertEquals(View.GONE, field.getVisibility());
	}

	@Test
	public void basketBadgeShowsTheSessionCountThenThePagesAndTheItemOpensTheCart() {
		login("anna@example.com", "secret1");
		HomeActivity home = launch();
		assertEquals("2", badge(home).getText().toString());

		// Page data replaces the session count: 5 shows as text, while 0 hides the badge as
		// INVISIBLE rather than GONE. Being logged in, the basket item then opens
		// checkout/overview directly, with no login step.
		SessionTest.bridge(home).updateUserData("{\"result\":{\"basketCount\":5}}");
		assertEquals("5", badge(home).getText().toString());
		SessionTest.bridge(home).updateUserData("{\"result\":{\"basketCount\":0}}");
		assertEquals(View.INVISIBLE, badge(home).getVisibility());

		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_basket));
		assertEquals("http://localhost/checkout/overview", loadedUrl(home));
	}

	@Test
	public void barcodeLinkAsksForTheCameraStartsTheScannerAndSearchesTheCode() {
		HomeActivity home = launch();
		// Registers a package that answers the SCAN intent, so the app finds a scanner to start.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

		// The native barcode link is intercepted and first asks for the camera with request code
		// 0. Granting it starts the SCAN intent, and the returned code is appended to the scan
		// URL, giving ean=4006381333931 unchanged since digits need no encoding.
		assertTrue(shadowOf(webView(home)).getWebViewClient().shouldOverrideUrlLoading(webView(home), "native://barcode"));
		assertEquals(0, shadowOf(home).getLastRequestedPermission().requestCode);
		home.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(scan.getAction(), started.getAction());
		home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("http://localhost/api/scan?ean=4006381333931", loadedUrl(home));
	}

	@Test
	public void deniedPermissionShowsAToastNamingIt() {
		HomeActivity home = launch();

		// A denied camera permission shows the permission_denied_camera string as a toast, with no
		// scanner started.
		home.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(home.getString(R.string.permission_denied_camera), ShadowToast.getTextOfLatestToast());
	}
}
