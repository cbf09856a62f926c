/*
 * Bridges calls from page JavaScript into the app: WebView invokes the @JavascriptInterface
 * methods on one of its own background threads, so each method only wraps its argument in a
 * Runnable and posts it to the activity's UI thread. The title call HTML-decodes the text before
 * setting the toolbar. The user-data call parses a JSON wrapper, syncs the session cookie, then
 * hands login data, basket count and the current page URL and redirect state to the injected
 * session controller. After that it refreshes the basket badge and scrolls the page to the top.
 */
package de.belvevel.lib.util.web;

import android.text.Html;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import de.belvevel.lib.Injector;
import de.belvevel.lib.api.model.JavaScriptResult;
import de.belvevel.lib.basket.BasketCountViewController;
import de.belvevel.lib.login.CookieUtil;
import de.belvevel.lib.login.SessionController;
import de.belvevel.lib.ui.BelvevelFragmentActivity;

import javax.inject.Inject;

public class BelvevelJavaScriptInterface {

    private static final String TAG = BelvevelJavaScriptInterface.class.getName();

    @Inject
    SessionController sessionController;

    @Inject
    BasketCountViewController basketCountViewController;

    @Inject
    WebViewController webViewController;

    private final BelvevelFragmentActivity activity;

    public BelvevelJavaScriptInterface(BelvevelFragmentActivity activity) {
        // Injection runs before any bridge call can arrive, because both runnables use the
        // injected controllers.
        Injector.inject(this);
        this.activity = activity;
    }


    /**
     * Set the Activity title
     *
     * @param title the title to set
     */
    @JavascriptInterface
    public void setActivityTitle(String title) {
        activity.runOnUiThread(new SetActivityTitleRunnable(title));
    }

    /**
     * Synch cookies and session, user view and basket count state
     *
     * @param json basket, session and user info
     */
    @JavascriptInterface
    public void updateUserData(String json) {
        activity.runOnUiThread(new UpdateUserDataRunnable(json));
    }

    private class UpdateUserDataRunnable implements Runnable {

        private String json;

        public UpdateUserDataRunnable(String json) {
            this.json = json;
        }

        public void run() {
            // The literal text "undefined" from the page is skipped entirely, so no cookie sync or
            // parsing happens for it.
            if (!"undefined".equals(json)) {
                CookieUtil.syncSessionCookie();
                JavaScriptResult.Wrapper wrapper = new Gson().fromJson(json, JavaScriptResult.Wrapper.class);

                JavaScriptResult javaScriptResult = wrapper.getResult();
                // A wrapper without a result leaves session, basket badge and scroll position
                // unchanged.
                if (javaScriptResult != null) {
                    String username = javaScriptResult.getUserName();
                    String password = javaScriptResult.getPassword();
                    int basketCount = javaScriptResult.getBasketCount();

                    // The session update runs before the basket badge refresh and the scroll,
                    // using the URL the web view controller currently reports.
                    sessionController.handleUpdateUserData(username, password, activity, basketCount, webViewController.getUrl(), webViewController.hasRedirectUrl());

                    basketCountViewController.updateBasketCount(activity, basketCount);

                    activity.scrollToTop();

                }
            }
        }
    }

    private class SetActivityTitleRunnable implements Runnable {

        private String title;

        public SetActivityTitleRunnable(String title) {
            this.title = title;
        }

        public void run() {

            if (title != null) {
                // Html.fromHtml turns entities and markup into plain text, e.g. "Tom &amp; Co"
                // becomes "Tom & Co".
                title = Html.fromHtml(title).toString();
                activity.setToolbarTitleAndLogo(title);
            } else {
                // A null title is passed on as null rather than converted, leaving its handling to
                // the activity.
                activity.setToolbarTitleAndLogo(null);
            }

        }
    }


}
