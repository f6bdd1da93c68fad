/*
 * Tests how AbstractProblemSupportingResponseHandler turns LoopbackServer answers into results or
 * exceptions. A success reaches processEntity; problem+json bodies become ProblemException, or
 * NotAuthorizedException for the unauthorized type; other error statuses end by status; unreadable
 * answers end in InvalidResponseException. Each test registers canned answers, and get runs one
 * request through a handler whose processEntity returns the status and the body text.
 */
package com.torlelin.service.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.service.common.ProblemException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProblemSupportingResponseHandlerTest {
    private static final String PROBLEM_JSON = "application/problem+json";

    private final LoopbackServer server = new LoopbackServer();
    /**
     * A plain HTTP client from the builder's client factory; requests use absolute URLs from
     * server.url, so no target is set.
     */
    private final CloseableHttpClient client = new ServiceClientBuilder<>(ServiceClientBuilder.HTTP_CLIENT_FACTORY).build();

    ProblemSupportingResponseHandlerTest() throws IOException {
    }

    /**
     * Closes the client before the server; each test instance has its own pair.
     */
    @AfterEach
    void stop() throws IOException {
        client.close();
        server.close();
    }

    private String get(String path) throws IOException {
        JacksonClientAccessor accessor = new JacksonClientAccessor(Logger.getLogger(getClass().getName()), new ObjectMapper());
        // The result shows the status processEntity was given, so a test can tell which answers
        // reached it.
        return client.execute(new HttpGet(server.url(path)), new AbstractProblemSupportingResponseHandler<String>(accessor) {
            @Override
            protected String processEntity(int statusCode, HttpEntity entity) throws IOException {
                return statusCode + " " + entityToString(entity);
            }
        });
    }

    @Test
    void successfulBodyReachesProcessEntity() throws IOException {
        server.answer("/ok", 200, "text/plain", "fine");

        assertEquals("200 fine", get("/ok"));
    }

    @Test
    void problemsBecomeExceptions() {
        // A full problem with a detail, so the exception message is expected to be the detail
        // rather than the title.
        server.answer("/conflict", 409, PROBLEM_JSON, "{\"type\":\"urn:problem-type:conflict\",\"title\":\"Conflict\","
                + "\"status\":409,\"detail\":\"Order 7 is closed\",\"instance\":\"/orders/7\"}");
        // The charset parameter checks that the media type is still read as a problem; a 403 of
        // the unauthorized type must give NotAuthorizedException.
        server.answer("/unauthorized", 403, PROBLEM_JSON + "; charset=UTF-8",
                "{\"type\":\"urn:problem-type:unauthorized\",\"title\":\"Unauthorized\",\"status\":403}");

        ProblemException problem = assertThrows(ProblemException.class, () -> get("/conflict"));
        assertEquals("Conflict", problem.getProblem().title);
        assertEquals("Order 7 is closed", problem.getProblem().detail);
        // The exception message comes from Problem.getMessage, which prefers detail to title.
        assertEquals("Order 7 is closed", problem.getMessage());

        NotAuthorizedException unauthorized = assertThrows(NotAuthorizedException.class, () -> get("/unauthorized"));
        // With no detail, the title becomes the message.
        assertEquals("Unauthorized", unauthorized.getMessage());
    }

    @Test
    void otherErrorStatusesEndByStatus() {
        // A 401 without a problem body still gives NotAuthorizedException, and 300 counts as an
        // error, reported as HttpResponseException carrying the status.
        server.answer("/login", 401, "text/plain", "log in first");
        server.answer("/choices", 300, "text/plain", "pick one");

        assertThrows(NotAuthorizedException.class, () -> get("/login"));
        assertEquals(300, assertThrows(HttpResponseException.class, () -> get("/choices")).getStatusCode());
    }

    @Test
    void unreadableAnswersEndInInvalidResponse() {
        // Truncated JSON under the problem type cannot be parsed and must give
        // InvalidResponseException, not a parser error.
        server.answer("/broken", 400, PROBLEM_JSON, "{\"title\": ");
        // LoopbackServer sends an empty body as no body, so a 204 has no entity, which is expected
        // to count as an invalid answer.
        server.answer("/empty", 204, "text/plain", "");

        assertThrows(InvalidResponseException.class, () -> get("/broken"));
        assertThrows(InvalidResponseException.class, () -> get("/empty"));
    }
}
