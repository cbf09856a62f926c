/*
 * Holds the session fields of the launcher API's answer; with only getters, the values are set
 * when the response is read, and any field missing from the answer stays null.
 */
package de.belvevel.lib.api.model;

import java.util.List;

/**
 * The session the launcher API hands out: navigation, user status and the shop's page URLs.
 */
public class SessionResult {

	private List<NavigationItem> navigation;
	private UserStatus userStatus;
	private String loginUrl;
	private String logoutURL;
	private String basketUrl;
	private String orderHistoryUrl;
	private String apiScanURL;

	public List<NavigationItem> getNavigation() {
		return navigation;
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public String getBasketUrl() {
		return basketUrl;
	}

	public String getOrderHistoryUrl() {
		return orderHistoryUrl;
	}

	public String getApiScanURL() {
		return apiScanURL;
	}
}
