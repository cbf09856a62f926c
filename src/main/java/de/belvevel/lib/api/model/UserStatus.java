package de.belvevel.lib.api.model;

public class UserStatus {

	private int basketCount;
	private String welcomeMessage;

	public int getBasketCount() {
		return basketCount;
	}

	public void setBasketCount(int basketCount) {
		this.basketCount = basketCount;
	}

	/**
	 * Only a logged-in user gets a welcome message.
	 */
	public String getWelcomeMessage() {
		return welcomeMessage;
	}
}
