package de.belvevel.lib.util.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.photoupload.PhotoUploadActivity;
import de.belvevel.lib.ui.BelvevelFragmentActivity;
import de.belvevel.lib.util.PermissionUtil;
import de.belvevel.lib.util.SectionsUtil;

import javax.inject.Inject;

/**
 * The one controller of the shop's web view, shared by the screens, its client and its
 * JavaScript bridge.
 */
public class WebViewController {

	/**
	 * The name under which the pages call the app.
	 */
	public static final String JAVASCRIPT_INTERFACE = "Android";

	private static final String NATIVE_SCHEME = "native://";

	/**
	 * Asks the page for its user data; a page without any hands on "undefined".
	 */
	private static final String USER_DATA_SCRIPT =
			JAVASCRIPT_INTERFACE + ".updateUserData(JSON.stringify(window.userData));";

	@Inject
	SessionController sessionController;

	private BelvevelFragmentActivity activity;
	private WebView webView;

	/**
	 * A page that needs a login first, loaded once the login completes.
	 */
	private String redirectUrl;

	/**
	 * The product page a photo upload started from.
	 */
	private String productUrl;

	public WebViewController() {
		Injector.inject(this);
	}

	public void init(final BelvevelFragmentActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new BelvevelWebViewClientImpl(activity));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				activity.setLoadingProgress(newProgress);
			}
		});
		webView.addJavascriptInterface(new BelvevelJavaScriptInterface(activity), JAVASCRIPT_INTERFACE);
	}

	public BelvevelFragmentActivity getActivity() {
		return activity;
	}

	public String getUrl() {
		return webView == null ? null : webView.getUrl();
	}

	public void loadUrl(String url) {
		if (!loadNative(url)) {
			webView.loadUrl(url);
		}
	}

	public void loadRelativeUrl(String url) {
		if (!loadNative(url)) {
			webView.loadUrl(UrlUtil.getAbsoluteUrl(url));
		}
	}

	public void save(Bundle outState) {
		webView.saveState(outState);
	}

	public void restore(Bundle savedInstanceState) {
		webView.restoreState(savedInstanceState);
	}

	/**
	 * Steps back in the web history; false when no step is left.
	 */
	public boolean handleBackSteps() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	public void showKeyboard() {
		activity.showKeyboard(webView);
	}

	public void onPageFinished() {
		injectJavascript();
	}

	public void injectJavascript() {
		webView.evaluateJavascript(USER_DATA_SCRIPT, null);
	}

	/**
	 * Handles native links and the logout page in the app; true when handled.
	 */
	public boolean loadNative(String url) {
		if (url == null) {
			return false;
		}
		if (UrlUtil.isUrlBarcodeScanner(url)) {
			if (PermissionUtil.requestPermissionsForScan(activity)) {
				activity.startScan();
			}
			return true;
		}
		if (UrlUtil.isUrlNativePhotoUpload(url)) {
			startPhotoUpload();
			return true;
		}
		if (isLogoutUrl(url)) {
			logout();
			return true;
		}
		return url.startsWith(NATIVE_SCHEME);
	}

	/**
	 * A guest logs in first; the cart follows once the login completes.
	 */
	public void showCart() {
		if (sessionController.isLoggedIn()) {
			loadRelativeUrl(sessionController.getBasketUrl());
		} else {
			redirectUrl = sessionController.getBasketUrl();
			loadRelativeUrl(sessionController.getLoginUrl());
		}
	}

	public void startEANSearch(String ean) {
		loadRelativeUrl(sessionController.getApiScanUrl() + Uri.encode(ean));
	}

	public boolean hasRedirectUrl() {
		return redirectUrl != null;
	}

	public void redirectIfPossible() {
		if (redirectUrl != null && sessionController.isLoggedIn()) {
			String url = redirectUrl;
			redirectUrl = null;
			loadRelativeUrl(url);
		}
	}

	/**
	 * Keeps the product page and opens the photo upload page.
	 */
	public void startPhotoUpload() {
		productUrl = getUrl();
		loadRelativeUrl(SectionsUtil.URL_PHOTO_UPLOAD);
	}

	public void startCamera(Uri imageUri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.startActivityForResult(intent, 1);
	}

	public void startGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Opens the upload form for the picture and the kept product page; its return brings the web
	 * view back to that page.
	 */
	public void startPhotoUpload(String imageUri) {
		Intent intent = new Intent(activity, PhotoUploadActivity.class)
				.putExtra(PhotoUploadActivity.EXTRA_IMAGE_URI, imageUri)
				.putExtra(PhotoUploadActivity.EXTRA_PRODUCT_PATH, UrlUtil.getPath(productUrl));
		activity.startActivityForResult(intent, 3);
	}

	public void goBackToProduct() {
		if (productUrl != null) {
			loadUrl(productUrl);
		}
	}

	private boolean isLogoutUrl(String url) {
		String logoutUrl = sessionController.getLogoutUrl();
		return logoutUrl != null && UrlUtil.getAbsoluteUrl(logoutUrl).equals(UrlUtil.getAbsoluteUrl(url));
	}

	private void logout() {
		sessionController.doLogout(new SessionController.LogoutCallback() {
			@Override
			public void success(String logoutUrl) {
				webView.loadUrl(UrlUtil.getAbsoluteUrl(logoutUrl));
			}

			@Override
			public void failure(String errorMessage) {
				activity.showServerError(errorMessage);
			}
		});
	}
}
