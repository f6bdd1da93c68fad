package com.torlelin.service.common;

/**
 * Thrown when a service answers with a problem.
 */
public class ProblemException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final Problem problem;

	public ProblemException(Problem problem) {
		// The problem must not be null; its detail, else its title, becomes the message.
		super(problem.getMessage());
		this.problem = problem;
	}

	public Problem getProblem() {
		return problem;
	}
}
