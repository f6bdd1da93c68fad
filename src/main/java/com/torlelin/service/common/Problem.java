package com.torlelin.service.common;

import java.io.Serializable;
import java.net.URI;

/**
 * An RFC 7807 problem, as read from an {@code application/problem+json} body.
 */
public class Problem implements Serializable {

	private static final long serialVersionUID = 1L;

	public URI type;
	public String title;
	public Integer status;
	public String detail;
	public URI instance;

	/**
	 * @return the detail, or the title where there is no detail
	 */
	public String getMessage() {
		// Falls back to the title so a problem without detail still has a message; null when both
		// are absent.
		return detail != null ? detail : title;
	}
}
