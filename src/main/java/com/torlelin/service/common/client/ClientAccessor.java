/*
 * Supplies the logger and the problem-body parser that response handlers use when they receive an
 * application/problem+json error.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.Problem;
import com.torlelin.service.common.StandardProblemTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public interface ClientAccessor {
    Logger getLogger();

    Problem parseProblem(InputStream content) throws IOException;

    /**
     * Throws NotAuthorizedException only for problems matching the standard unauthorized type; any
     * other problem returns normally.
     */
    default void handleProblem(Problem problem) {
        if (StandardProblemTypes.UNAUTHORIZED.matches(problem)) {
            throw new NotAuthorizedException(problem.getMessage());
        }
    }
}
