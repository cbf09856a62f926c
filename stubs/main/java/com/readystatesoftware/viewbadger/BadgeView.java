// Stand-in for android-viewbadger's BadgeView, which no registry serves: a small white-on-red
// text badge over a corner (or the center) of a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int[] GRAVITY = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
    private int position = 1;
    private int margin;

    /**
     * Hidden until {@link #show()}. A FrameLayout holding the target and this badge takes the
     * target's place in its parent; a target without a parent leaves the badge detached.
     */
    public BadgeView(Context context, View target) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFCC0000);
        background.setCornerRadius(8 * dp);
        setBackground(background);
        setTextColor(0xFFFFFFFF);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        margin = (int) (5 * dp);
        setPadding(margin, 0, margin, 0);
        setMinWidth((int) (16 * dp));
        setVisibility(GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            FrameLayout frame = new FrameLayout(context);
            parent.addView(frame, index, params);
            frame.addView(target, new FrameLayout.LayoutParams(-1, -1));
            frame.addView(this, new FrameLayout.LayoutParams(-2, -2));
            applyLayout();
        }
    }

    /** 0 top-left, 1 top-right (default), 2 bottom-left, 3 bottom-right, 4 center. */
    public void setBadgePosition(int position) {
        this.position = position >= 0 && position < GRAVITY.length ? position : 1;
        applyLayout();
    }

    /** Distance in px from the target's edges. */
    public void setBadgeMargin(int margin) {
        this.margin = margin;
        applyLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    private void applyLayout() {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = GRAVITY[position];
            params.setMargins(margin, margin, margin, margin);
            setLayoutParams(params);
        }
    }
}
