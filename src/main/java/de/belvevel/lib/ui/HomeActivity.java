/*
 * Hosts the web view. onCreate wires the view to the WebViewController, and every onResume picks a
 * start URL and loads it only when it differs from lastUrl, so coming back to the screen does not
 * reload the same page. lastUrl and the web view state are saved to and restored from the instance
 * bundle. A retry reloads home with lastUrl.
 */
package de.belvevel.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.util.debug.TraceEntry;
import de.belvevel.lib.util.debug.TraceWriter;
import de.belvevel.lib.util.web.WebUtil;
import de.belvevel.lib.util.web.WebViewController;

import javax.inject.Inject;

/**
 * Single web-view screen; the start URL comes from the START_URL extra on the shop's site, else
 * from an app-scheme deep link, else the base URL.
 */
public class HomeActivity extends BelvevelFragmentActivity implements
		ErrorRetryDelegate {
	/**
	 * URL most recently sent to the web view, or restored from saved state. It is null until the
	 * first onResume.
	 */
	private String lastUrl;

	@Inject
	WebViewController webViewController;

	/**
	 * Used as the intent extra for the start URL and also as the saved-state key for lastUrl.
	 */
	public static final String START_URL = "startURL";

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideProgressLoadingDialog();
	}

	@Override
	public void onErrorRetry() {
		// loadHome starts a new home intent with this URL and finishes this instance.
		loadHome(lastUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This has to be done before the contentview is initialized!
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		Injector.inject(this);

		setToolbarTitleAndLogo(null);

		// The web view exists only after setContentView, so the controller is set up here.
		WebView webView = (WebView) findViewById(R.id.webview);
		webViewController.init(this, webView);

		// The user agent is written as one start and one finish trace entry.
		String uag = webView.getSettings().getUserAgentString();
		TraceWriter.addTrace(TraceEntry.TraceStart("USER AGENT" + uag));
		TraceWriter.addTrace(TraceEntry.TraceFinish("USER AGENT" + uag));
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		webViewController.save(outState);
		outState.putString(START_URL, lastUrl);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		webViewController.restore(savedInstanceState);
		// onRestoreInstanceState runs before onResume, so the restored lastUrl makes that onResume
		// skip an unchanged URL.
		lastUrl = savedInstanceState.getString(START_URL);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		loadStartUrl(intent);
	}

	/**
	 * With the app scheme, the encoded scheme-specific part is joined to the base URL by
	 * WebUtil.buildUrl. No data, or any other scheme, gives the base URL.
	 */
	private String getUrlFromDeeplinkOrUseBaseUrl(Intent intent) {
        String result = UrlUtil.getBaseUrl();

        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            if (isUriSchemeAppScheme(scheme)) {
                String relativeUrl = data.getEncodedSchemeSpecificPart();
                result = WebUtil.buildUrl(UrlUtil.getBaseUrl(), relativeUrl);
            }
        }

        return result;
    }

    private boolean isShopUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only scheme and host must equal the base URL string exactly. The path, query and port of
        // the URL are ignored.
        return UrlUtil.getBaseUrl().equals(uri.getScheme() + "://" + uri.getHost());
    }

    private boolean isUriSchemeAppScheme(String scheme) {
        String uriScheme = getResources().getString(R.string.app_scheme);
        return uriScheme.equals(scheme);
    }

	private void loadStartUrl(Intent intent) {
		String url = intent.getStringExtra(START_URL);

		// A start URL off the shop's site, which another app may pass, counts as none.
		boolean startUrlEmpty = TextUtils.isEmpty(url) || !isShopUrl(url);
		if (startUrlEmpty) {
			url = getUrlFromDeeplinkOrUseBaseUrl(intent);
		}

		// An equal URL is not reloaded. A different one becomes lastUrl before it loads.
		if (!url.equals(lastUrl)) {
			lastUrl = url;
			webViewController.loadUrl(url);
		}
	}
}
