package de.belvevel.lib.ui.util;

/**
 * A dialog that shows the progress of a page load.
 */
public interface LoadingScreen {

	void show();

	void dismiss();

	boolean isShowing();

	void setCancelable(boolean cancelable);

	void setCanceledOnTouchOutside(boolean cancel);

	void setProgress(int progress);
}
