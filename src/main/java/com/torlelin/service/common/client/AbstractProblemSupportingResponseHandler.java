package com.torlelin.service.common.client;

import com.torlelin.service.common.Problem;
import com.torlelin.service.common.ProblemException;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Base handler that turns application/problem+json error bodies into Problem handling. Subclasses
 * only supply processEntity for successful responses.
 */
public abstract class AbstractProblemSupportingResponseHandler<T> implements ResponseHandler<T> {
    private final ClientAccessor accessor;

    public AbstractProblemSupportingResponseHandler(ClientAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * Default implementation works in the following way:
     * <pre>
     * if response status is success (status &lt;300), calls
     * {@link #processEntity(int, HttpEntity)}</pre>
     * <p>
     * otherwise - checks the entity content type is
     * application/problem+json, parses the entity and passes it to
     * {@link #handleProblem(Problem)}. Otherwise, calls generic
     * {@link #handleErrorResponse(int, String, HttpEntity)}.
     */
    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        // Any status of 300 or above counts as an error, so redirects that reach this handler also
        // take the error path.
        if (statusCode >= 300) {
            Header contentType = response.getFirstHeader("Content-Type");
            // Only the media type before any parameters is compared, ignoring case, so
            // "application/problem+json; charset=UTF-8" also matches.
            if (contentType != null && "application/problem+json".equalsIgnoreCase(contentType.getValue().split(";", 2)[0].trim())) {
                if (entity != null) {
                    Problem problem = accessor.parseProblem(entity.getContent());
                    accessor.getLogger().finest(() ->
                            "statusCode=" + statusCode + " problem.type=" + problem.type + " problem.title=" + problem.title);
                    // The accessor sees the problem first, so its default can throw
                    // NotAuthorizedException before the subclass hook runs.
                    accessor.handleProblem(problem);
                    return handleProblem(problem);
                } else {
                    // A problem content type with no body falls through to generic error handling.
                    accessor.getLogger().warning("No content, but Content-Type is application/problem+json");
                }
            }
            return handleErrorResponse(statusCode, statusLine.getReasonPhrase(), entity);
        }

        return processEntity(statusCode, entity);
    }

    protected abstract T processEntity(int statusCode, @Nullable HttpEntity entity) throws IOException;

    /**
     * Default behavior is to throw {@code ProblemException}.
     */
    protected T handleProblem(Problem problem) throws IOException {
        throw new ProblemException(problem);
    }

    /**
     * Consumes the entity and calls {@link #handleErrorResponse(int, String)}.
     * Default behavior is to throw {@link NotAuthorizedException} for status code 401,
     * and Apache HttpComponents' {@link HttpResponseException} for all other statuses.
     */
    protected T handleErrorResponse(int statusCode, String reasonPhrase, @Nullable HttpEntity entity) throws IOException {
        // Consuming the entity first releases the underlying connection even though an exception
        // follows.
        EntityUtils.consumeQuietly(entity);
        return handleErrorResponse(statusCode, reasonPhrase);
    }

    /**
     * Default behavior is to throw {@link NotAuthorizedException} for status code 401,
     * and Apache HttpComponents' {@link HttpResponseException} for all other statuses.
     */
    protected T handleErrorResponse(int statusCode, String reasonPhrase) throws IOException {
        if (statusCode == 401) {
            throw new NotAuthorizedException("Status:" + statusCode);
        }

        throw new HttpResponseException(statusCode, reasonPhrase);
    }

    protected String entityToString(@Nullable HttpEntity entity) throws IOException {
        return entityToString(entity, false);
    }

    /**
     * With no entity, this returns null only when returnNullIfNoContent is set. Otherwise it
     * throws InvalidResponseException.
     */
    protected String entityToString(@Nullable HttpEntity entity, boolean returnNullIfNoContent) throws IOException {
        if (entity == null) {
            if (returnNullIfNoContent) {
                return null;
            } else {
                throw new InvalidResponseException("No content");
            }
        }
        return EntityUtils.toString(entity);
    }
}
