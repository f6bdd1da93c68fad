/*
 * Tests what ServiceClientBuilder puts into the clients it builds: a service client needs a
 * target, basic authentication goes on every request, and redirects are followed only with
 * ENABLE_REDIRECTS. get builds a fresh client per request and closes both client and response with
 * try-with-resources.
 */
package com.torlelin.service.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceClientBuilderTest {
    private final LoopbackServer server = new LoopbackServer();

    ServiceClientBuilderTest() throws IOException {
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Returns status and body text in one string; an empty body leaves a trailing space, as in 302
     * followed by a space.
     */
    private String get(ServiceClientBuilder<CloseableHttpClient, Void> builder, String path) throws IOException {
        try (CloseableHttpClient client = builder.build();
             CloseableHttpResponse response = client.execute(new HttpGet(server.url(path)))) {
            return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
        }
    }

    @Test
    void serviceClientNeedsTarget() {
        // The factory lambda would return a constant, but with no target set build is expected to
        // throw IllegalStateException.
        ServiceClientBuilder<String, Void> builder = new ServiceClientBuilder<>((target, prefix, config, httpClient) -> "client");

        assertThrows(IllegalStateException.class, builder::build);
    }

    @Test
    void basicAuthenticationIsSentWithEveryRequest() throws IOException {
        server.handle("/whoami", exchange -> {
            // String.valueOf turns a missing header into the text null, so a missing header shows
            // up in the assertion.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        ServiceClientBuilder<CloseableHttpClient, Void> builder = new ServiceClientBuilder<>(ServiceClientBuilder.HTTP_CLIENT_FACTORY)
                .setBasicAuthentication("ada", "s3cret");
        // The expected header is Basic followed by the Base64 of ada:s3cret; the handler never
        // sends a 401 challenge, so the header must go with the first request.
        assertEquals("200 Basic YWRhOnMzY3JldA==", get(builder, "/whoami"));
    }

    @Test
    void redirectsAreFollowedOnlyWhenEnabled() throws IOException {
        server.handle("/old", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("/new"));
            // Length -1 tells HttpServer the 302 has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.answer("/new", 200, "text/plain", "moved here");

        // By default the 302 comes back as is with an empty body; with the option the client
        // follows Location to /new.
        assertEquals("302 ", get(new ServiceClientBuilder<>(ServiceClientBuilder.HTTP_CLIENT_FACTORY), "/old"));
        assertEquals("200 moved here", get(new ServiceClientBuilder<>(ServiceClientBuilder.HTTP_CLIENT_FACTORY,
                ServiceClientOption.ENABLE_REDIRECTS), "/old"));
    }
}
