/*
 * A Dialog whose whole content is a horizontal progress bar; show, dismiss and the other
 * LoadingScreen calls come from Dialog.
 */
package de.belvevel.lib.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A progress bar over the screen, which stays visible behind it.
 */
public class ProgressBarLoadingDialog extends Dialog implements LoadingScreen {

	private final ProgressBar progressBar;

	public ProgressBarLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This style gives a determinate bar. With a max of 100, setProgress takes a percentage,
		// so 40 fills two fifths.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		setContentView(progressBar);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The dimming subclass adds this flag back.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
