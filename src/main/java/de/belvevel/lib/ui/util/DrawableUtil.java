package de.belvevel.lib.ui.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableUtil {

	/**
	 * The drawable tinted with the colour; it is mutated so other users of it keep their colour.
	 */
	public static Drawable getColoredDrawableFromId(Context context, int drawableId, int color) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}
}
