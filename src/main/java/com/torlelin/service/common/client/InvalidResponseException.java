package com.torlelin.service.common.client;

import java.io.IOException;

/**
 * Thrown when a service's answer can't be read.
 */
public class InvalidResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, as an IOException, unlike the unchecked ServiceException family.
	 */
	public InvalidResponseException(String message) {
		super(message);
	}

	public InvalidResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
