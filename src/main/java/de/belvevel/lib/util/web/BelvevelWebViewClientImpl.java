package de.belvevel.lib.util.web;

import de.belvevel.lib.ui.BelvevelFragmentActivity;

/**
 * The web view client of the app's screens.
 */
public class BelvevelWebViewClientImpl extends BelvevelWebViewClient {

	public BelvevelWebViewClientImpl(BelvevelFragmentActivity mainActivity) {
		super(mainActivity);
	}
}
