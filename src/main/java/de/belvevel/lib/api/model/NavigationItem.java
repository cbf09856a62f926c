package de.belvevel.lib.api.model;

import android.view.MenuItem;

/**
 * One toolbar entry of the session, sorted by its order number. The menu item it is shown with and
 * its show-as-action mode belong to the screen, so they are not serialized.
 */
public class NavigationItem implements Comparable<NavigationItem> {

	private String url;
	private String label;
	private String imageUrl;
	private int orderNumber;

	private transient MenuItem menuItem;
	private transient int showAsAction;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	public int getShowAsAction() {
		return showAsAction;
	}

	public void setShowAsAction(int showAsAction) {
		this.showAsAction = showAsAction;
	}

	@Override
	public int compareTo(NavigationItem other) {
		return Integer.compare(orderNumber, other.orderNumber);
	}
}
