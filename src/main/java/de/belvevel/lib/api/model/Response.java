package de.belvevel.lib.api.model;

/**
 * Answer of the launcher API: a status and, for a session, its result.
 */
public class Response {

	private Status status;
	private SessionResult result;

	public Status getStatus() {
		return status;
	}

	public SessionResult getResult() {
		return result;
	}

	/**
	 * An error is a status whose error code is not 0.
	 */
	public boolean isError() {
		return status != null && status.getErrorCode() != 0;
	}
}
