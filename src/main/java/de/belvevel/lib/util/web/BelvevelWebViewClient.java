/*
 * Drives the app's WebView pages: it shows a progress dialog when a page starts and switches to a
 * software layer if a resource flag disables hardware acceleration. URL loads go to the external
 * browser for certain payment pages or to a native loader; otherwise a 30-second timer is started.
 * The timer and the URL it watches are static, so every instance shares one timeout. Page
 * completion clears that state, notifies the activity and controllers, and writes a trace on a new
 * thread. Load and SSL errors become "A3_" codes shown on the UI thread.
 */
package de.belvevel.lib.util.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.ui.BelvevelFragmentActivity;
import de.belvevel.lib.util.SearchBarController;
import de.belvevel.lib.util.SectionsUtil;
import de.belvevel.lib.util.debug.TraceWriter;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public abstract class BelvevelWebViewClient extends WebViewClient {

    private static final String TAG = BelvevelWebViewClientImpl.class.getName();

    private final BelvevelFragmentActivity mainActivity;

    @Inject
    SearchBarController searchBarController;

    @Inject
    WebViewController webViewController;

    /**
     * Timeout delay in milliseconds for the Timer.
     */
    private static final int TIMEOUT = 30000; //30 sec

    /**
     * Static and shared by all instances; a firing timeout task compares its own URL against this
     * to tell whether its load is still the current one.
     */
    private static String loadingUrl = null;	// for timeout

	/**
	 * At most one timer exists, because startTimeout cancels the previous one before creating a
	 * new one.
	 */
	private static Timer timer;

    public BelvevelWebViewClient(BelvevelFragmentActivity mainActivity) {
        this.mainActivity = mainActivity;
        Injector.inject(this);
    }

	@Override
    public void onPageFinished(WebView webView, String url) {
		// Cleared first so that a task already firing sees null and shows no slow-connection
		// notice.
		loadingUrl = null;
		stopTimeout();
        super.onPageFinished(webView, url);
        mainActivity.onLoadFinished();
        webViewController.onPageFinished();
        searchBarController.onPageFinished(url);

        // Trace writing runs on its own thread, off the UI thread that delivers this callback.
        Thread t = new Thread(new TraceWriter(mainActivity));

        t.start();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Loads of these resources trigger the controller to inject its JavaScript again.
        if (url.contains("changeArticleQuantity") || url.contains("lastMinuteOfferWithCounter")) {
            webViewController.injectJavascript();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);

		// Passes false for the home URL and true for every other URL.
		mainActivity.showProgressLoadingBarDialog(!UrlUtil.isHome(url));

        boolean hwAccelerationDisabled = !webView.getResources().getBoolean(R.bool.enable_hw_acceleration);

        // The layer is only changed when the resource disables acceleration and the view is
        // currently hardware accelerated.
        if (hwAccelerationDisabled && webView.isHardwareAccelerated()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Log.e("connection error", "onReceivedError old");
        handleError(errorCode);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
    }

    @Override
    	public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
    	mainActivity.hideProgressLoadingDialog();
    	// The primary SSL error is appended to a fixed prefix, e.g. primary error 3 gives
    	// "A3_S_3". The dialog gets retry=false and the handler cancels the load.
    	String errorString = "A3_S_" + error.getPrimaryError();
		Log.e("connection error", "webview, code:"+ error.getPrimaryError());
    	showErrorActionOnMainThread(errorString, false);
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Decisions use the https form, but the timeout tracks the original url so that the task
        // and loadingUrl compare like with like.
        String secureUrl = WebUtil.makeHttpsScheme(webView, url);

        boolean overridden = false;

        if (SectionsUtil.isPaymentPageThatRequiresNativeBrowser(webView.getUrl(), secureUrl)) {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(secureUrl)));
            overridden = true;
        } else {
            // The timeout starts only when neither the external browser nor the native loader took
            // the URL, i.e. when the WebView itself loads it.
            overridden = webViewController.loadNative(secureUrl);
			if(!overridden){
				loadingUrl = url;
				startTimeout(url);
			}
        }
        return overridden;
    }

    // all actions to process error must be run on main thread
	void showErrorActionOnMainThread(final String errorCode, final boolean retry){
		// The timer is stopped before the error is posted, so a slow-connection notice cannot
		// follow the error dialog for the same load.
		stopTimeout();
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.showConnectionError(errorCode, retry);
			}
		});
	}

	void showInfoOnMainThread(final String errorCode){
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The timeout only informs the user; the page load keeps running.
				mainActivity.showSlowConnectionError(errorCode);
			}
		});
	}

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (view.getContext().getResources().getBoolean(R.bool.disable_optimizely) && url.contains("optimizely.com")) {
            // When the resource flag is set, optimizely.com requests get an empty response with a
            // null stream instead of reaching the network.
            return new WebResourceResponse("text/css", "UTF-8", null);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    public BelvevelFragmentActivity getMainActivity() {
        return mainActivity;
    }

    // timeout is started when a url is loaded in the web view and stopped when the page finishes loading or fails
	private synchronized void startTimeout(String url)  {
		if (timer != null ) {
			timer.cancel();
		}
        timer = new Timer();
		timer.schedule(new LoadingWithTimeoutTask(url), TIMEOUT);
		Log.d(TAG, "connection: started timeout for " + url);
	}

	private synchronized void stopTimeout() {
		if (timer != null ) {
			timer.cancel();
			timer = null;
			Log.d(TAG,"connection: stopped timer for " + loadingUrl );
		}
	}

	private void handleError(int code){
		String errorString;
		Log.e("connection error", "webview, code:"+ code);
		// Every branch shows a retryable error. Codes -1 to -7 and any code above give
		// "A3_<code>", e.g. -2 gives "A3_-2". WebViewClient.ERROR_TIMEOUT (-8) gives "A3_TIMEOUT",
		// and lower codes such as -12 give "A3_-12".
		if(code >= -7){
			errorString = "A3_" + code;
			showErrorActionOnMainThread(errorString, true);
		}
		else if (code == ERROR_TIMEOUT) {
			errorString = "A3_TIMEOUT" ;
			showErrorActionOnMainThread(errorString, true);
		} else {
			errorString = "A3_" + code;
			showErrorActionOnMainThread(errorString, true);
		}
	}

	/**
	 * Runs on the Timer's own thread, which is why it reaches the UI only through
	 * showInfoOnMainThread.
	 */
	class LoadingWithTimeoutTask extends TimerTask {
		private String url = null;
		public LoadingWithTimeoutTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			Log.d(TAG, "connection: load timeout for");
			// A notice is shown only if the load this task was created for is still pending.
			// Otherwise the timer belonged to an older load and is left alone.
			if(loadingUrl != null && loadingUrl.equals(url)){
				Log.d(TAG, "connection: showing dialog for url: " + url);
				showInfoOnMainThread("TIMEOUT");
				stopTimeout();
			}
			else {
				Log.d(TAG, "connection: different urls for timer! url= " + url + " pageload= " + loadingUrl);
			}
		}
	}
}
