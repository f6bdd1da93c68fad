package com.torlelin.service.common;

/**
 * Base of the unchecked exceptions raised by services and their clients.
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so service interface methods need not declare it.
	 */
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
