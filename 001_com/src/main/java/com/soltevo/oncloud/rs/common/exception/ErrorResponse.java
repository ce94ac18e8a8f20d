/*
 * Holds an error message and the root-cause message of a throwable, turned into text at
 * construction so the throwable itself is not kept.
 */
package com.soltevo.oncloud.rs.common.exception;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ErrorResponse {

	private String message;
	private String cause;

	public ErrorResponse(String message, Throwable cause) {
		this.message = message;
		this.cause = ExceptionUtils.getRootCauseMessage(cause);
	}
	
	public String getMessage() {
		return message;
	}

	public String getCauseMessage() {
		// A null stored cause becomes an empty string, so callers never get null here.
		return cause != null ? cause : "";
	}
	

}
