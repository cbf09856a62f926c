package de.belvevel.lib.api.model;

/**
 * User data that a page hands to the app through the JavaScript bridge.
 */
public class JavaScriptResult {

	private String userName;
	private String password;
	private int basketCount;

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getBasketCount() {
		return basketCount;
	}

	public static class Wrapper {

		private JavaScriptResult result;

		public JavaScriptResult getResult() {
			return result;
		}
	}
}
