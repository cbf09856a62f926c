/*
 * Shows the basket count as a badge on the activity's action-bar basket view. updateBasketCount
 * finds the view with id action_basket and passes it to setBadgeForView, which reuses a badge
 * already beside that view or creates one, then sets its text, position, margin and visibility.
 * updateBasketCountWhenReady waits for the next global layout pass before doing the same, for
 * cases where the view may not exist yet.
 */
package de.belvevel.lib.basket;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.readystatesoftware.viewbadger.BadgeView;

import de.belvevel.R;
import de.belvevel.lib.Injector;

public class BasketCountViewController {

	private BadgeView basketCountBadgeView = null;

	public BasketCountViewController() {
		Injector.inject(this);
	}

	public void updateBasketCount(Activity activity, int basketCount) {
		// This is null while the basket menu item is not in the layout, and then nothing is drawn.
		View actionBarCartView = activity.findViewById(R.id.action_basket);
		if (actionBarCartView != null) {
			setBadgeForView(basketCount, actionBarCartView, activity);
		}
	}

	public void updateBasketCountWhenReady(final Activity activity, final int basketCount) {
		final ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateBasketCount(activity, basketCount);

				// remove listener after view is done
				final ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView()
						.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					// Removing the listener makes the deferred update run once instead of on every
					// layout pass; the isAlive check is needed because a dead observer throws on
					// removal.
					viewTreeObserver.removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	private void setBadgeForView(int basketCount, View view, Context context) {
		// The lookup searches the target's siblings, so repeated calls update one badge instead of
		// stacking new ones.
		basketCountBadgeView = findBadgeView(view);// try recycle
		if (basketCountBadgeView == null) {
			basketCountBadgeView = new BadgeView(context, view);
		}

		basketCountBadgeView.setText(String.valueOf(basketCount));
		basketCountBadgeView.setBadgePosition(2);
		int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_action_bar_badge);
		basketCountBadgeView.setBadgeMargin(margin);
		basketCountBadgeView.show();
		// Visibility is set after show() so that it wins: a count of 0 or less hides the badge but
		// keeps its space.
		basketCountBadgeView.setVisibility(basketCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private BadgeView findBadgeView(View view) {
		// The target's parent is cast to ViewGroup, and the first BadgeView found among its
		// children is returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof BadgeView) {
				return (BadgeView) child;
			}
		}
		return null;
	}
}
