/*
 * Unchecked exception raised when a service refuses the caller's authorization.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.ServiceException;

/**
 * Thrown when the service refuses the caller's authorization.
 */
public class NotAuthorizedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}

	/**
	 * Takes the cause's message as its own, so a null cause throws NullPointerException here.
	 */
	public NotAuthorizedException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
