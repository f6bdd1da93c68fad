/*
 * Known problem type URIs; matches compares a problem's type for equality, so a null type matches
 * none.
 */
package com.torlelin.service.common;

import java.net.URI;

public enum StandardProblemTypes {
	UNAUTHORIZED("urn:problem-type:unauthorized");

	private final URI type;

	StandardProblemTypes(String type) {
		this.type = URI.create(type);
	}

	public boolean matches(Problem problem) {
		return type.equals(problem.type);
	}
}
