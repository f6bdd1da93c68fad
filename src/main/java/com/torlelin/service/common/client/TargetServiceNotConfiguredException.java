package com.torlelin.service.common.client;

import com.torlelin.service.common.ServiceException;

/**
 * Thrown when no provided host of the target service.
 */
public class TargetServiceNotConfiguredException extends ServiceException {

	/**
	 * Keep this fixed unless the serialized form changes incompatibly, since old serialized
	 * instances need it.
	 */
	private static final long serialVersionUID = 1L;

	public TargetServiceNotConfiguredException(String message) {
		super(message);
	}

	public TargetServiceNotConfiguredException(String message, Throwable cause) {
		super(message, cause);
	}
}
