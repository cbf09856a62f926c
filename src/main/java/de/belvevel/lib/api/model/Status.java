/*
 * The API's error code and message; toString joins them with a space.
 */
package de.belvevel.lib.api.model;

public class Status {

	private int errorCode;
	private String message;

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return errorCode + " " + message;
	}
}
