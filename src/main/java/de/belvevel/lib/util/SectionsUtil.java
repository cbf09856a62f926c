package de.belvevel.lib.util;

import android.net.Uri;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.util.web.WebViewController;

import javax.inject.Inject;

/**
 * Tells which part of the shop the web view shows, from the path of its page.
 */
public class SectionsUtil {

	/**
	 * The photo upload page explains the upload and leads on to its upload step, where the toolbar
	 * offers camera and gallery.
	 */
	public static final String URL_PHOTO_UPLOAD = "/photoupload";
	private static final String URL_PHOTO_UPLOAD_STEP = URL_PHOTO_UPLOAD + "/upload";

	@Inject
	WebViewController webViewController;

	public SectionsUtil() {
		Injector.inject(this);
	}

	/**
	 * The photo upload screen belongs to the upload step, whatever page the web view shows.
	 */
	public Section getSection(boolean isPhotoUpload) {
		String url = webViewController.getUrl();
		if (isPhotoUpload || (url != null && url.contains(URL_PHOTO_UPLOAD_STEP))) {
			return Section.UPLOAD_PHOTO;
		}
		if (url == null) {
			return Section.DEFAULT;
		}
		if (UrlUtil.isHome(url)) {
			return Section.HOME;
		}
		if (UrlUtil.isUrlSearch(url)) {
			return Section.SEARCH;
		}
		String path = UrlUtil.getPath(url);
		if (path == null) {
			return Section.DEFAULT;
		} else if (path.startsWith("/account/login")) {
			return Section.LOGIN;
		} else if (path.startsWith(UrlUtil.URL_CART)) {
			return Section.CHECKOUT_OVERVIEW;
		} else if (path.startsWith("/checkout/finish")) {
			return Section.CHECKOUT_FINISH;
		} else if (path.startsWith("/checkout")) {
			return Section.CHECKOUT;
		} else if (path.startsWith(URL_PHOTO_UPLOAD)) {
			return Section.UPLOAD_HOWTO;
		}
		return Section.DEFAULT;
	}

	/**
	 * The order status page of the session's order history.
	 */
	public static String createOrderStatusUrl(String orderId) {
		String orderHistoryUrl = Injector.get(SessionController.class).getOrderHistoryUrl();
		return UrlUtil.getAbsoluteUrl(orderHistoryUrl + "/" + orderId);
	}

	/**
	 * A payment provider's page, reached from checkout, leaves the shop's host and is opened in the
	 * browser.
	 */
	public static boolean isPaymentPageThatRequiresNativeBrowser(String currentUrl, String newUrl) {
		String currentPath = UrlUtil.getPath(currentUrl);
		String newHost = Uri.parse(newUrl).getHost();
		return currentPath != null && currentPath.startsWith("/checkout") && newHost != null
				&& !newHost.equals(Uri.parse(UrlUtil.getUrl()).getHost());
	}

	public enum Section {
		HOME, LOGIN, SEARCH, CHECKOUT, CHECKOUT_OVERVIEW, CHECKOUT_FINISH, UPLOAD_PHOTO, UPLOAD_HOWTO, DEFAULT
	}
}
