/*
 * Shows and hides the toolbar's search view for the activity of the shared WebViewController, and
 * turns a submitted query into a relative search URL that is loaded in that web view. The view is
 * looked up again on every use, so when the controller has no activity, no call touches any view.
 */
package de.belvevel.lib.util;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;

import de.belvevel.R;
import de.belvevel.lib.Injector;
import de.belvevel.lib.api.UrlUtil;
import de.belvevel.lib.util.web.WebViewController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.inject.Inject;

/**
 * The search field over the toolbar of the web view's screen; a query loads the shop's search
 * page.
 */
public class SearchBarController implements SearchView.OnQueryTextListener {

	@Inject
	WebViewController webViewController;

	/**
	 * Injection happens in the constructor, so the Injector graph must exist before the first
	 * instance is created.
	 */
	public SearchBarController() {
		Injector.inject(this);
	}

	/**
	 * Takes the search item only.
	 */
	public boolean onOptionsItemSelected(int itemId) {
		if (itemId != R.id.action_search) {
			return false;
		}
		SearchView searchView = getSearchView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(this);
			searchView.setVisibility(View.VISIBLE);
			// Expanding and focusing the view lets the user start typing at once.
			searchView.setIconified(false);
			searchView.requestFocus();
		}
		return true;
	}

	public void onPageFinished(String url) {
		// Once any page other than the search results finishes loading, the field closes; a null
		// URL leaves it as it is.
		if (url != null && !UrlUtil.isUrlSearch(url)) {
			hide();
		}
	}

	/**
	 * An empty query loads nothing and keeps the field open.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		if (TextUtils.isEmpty(query.trim())) {
			return true;
		}
		try {
			// The trimmed query is URL-encoded, so "red shoe" is appended to URL_SEARCH as
			// "red+shoe".
			webViewController.loadRelativeUrl(UrlUtil.URL_SEARCH + URLEncoder.encode(query.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch cannot be reached.
			throw new IllegalStateException(e);
		}
		hide();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's own handling.
		return false;
	}

	private void hide() {
		SearchView searchView = getSearchView();
		if (searchView != null) {
			searchView.setQuery("", false);
			searchView.setVisibility(View.GONE);
		}
	}

	private SearchView getSearchView() {
		Activity activity = webViewController.getActivity();
		return activity == null ? null : (SearchView) activity.findViewById(R.id.search_bar);
	}
}
