package de.belvevel.lib.ui.util;

import android.content.Context;
import android.view.WindowManager;

/**
 * The loading dialog that darkens the screen behind it.
 */
public class ProgressBarLoadingDialogDim extends ProgressBarLoadingDialog {

	private static final float DIM_AMOUNT = 0.5f;

	public ProgressBarLoadingDialogDim(Context context) {
		super(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(DIM_AMOUNT);
	}
}
