package de.belvevel.lib.ui;

/**
 * A screen that can repeat what failed when the user asks for a retry in an error dialog.
 */
public interface ErrorRetryDelegate {

	void onErrorRetry();
}
