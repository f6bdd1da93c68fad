/*
 * Tests the conversions among HttpHost, ServiceUri and HttpTarget, and how the path of a target
 * URI becomes a client prefix.
 */
package com.torlelin.service.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.service.common.ServiceUri;

import java.net.URI;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.Test;

class HttpTargetTest {

    @Test
    void serviceUriAndHttpHostRoundTrip() {
        // Both schemes must survive the round trip from HttpHost to ServiceUri and back, with the
        // prefix kept as given.
        for (String scheme : new String[] {"http", "https"}) {
            HttpHost host = new HttpHost("service.example", 8443, scheme);
            ServiceUri uri = ServiceUriUtils.fromHttpHost(host, "/api");

            // Scheme's toString lowercases the enum name, so HTTPS prints as https and equals the
            // HttpHost scheme.
            assertEquals(scheme, uri.getScheme().toString());
            assertEquals("/api", uri.getPrefix());
            assertEquals(host, ServiceUriUtils.getHttpHost(uri));
        }
    }

    @Test
    void equivalentToComparesSchemeHostPortAndPrefix() {
        HttpTarget target = new HttpTarget(new HttpHost("service.example", 8080, "http"), "/api");

        // The host matches regardless of case, SERVICE.example against service.example; the three
        // cases below differ in scheme, port or prefix and must not match.
        assertTrue(target.equivalentTo(new ServiceUri(ServiceUri.Scheme.HTTP, "SERVICE.example", 8080, "/api")));
        assertFalse(target.equivalentTo(new ServiceUri(ServiceUri.Scheme.HTTPS, "service.example", 8080, "/api")));
        assertFalse(target.equivalentTo(new ServiceUri(ServiceUri.Scheme.HTTP, "service.example", 8081, "/api")));
        assertFalse(target.equivalentTo(new ServiceUri(ServiceUri.Scheme.HTTP, "service.example", 8080, "/v2")));
    }

    @Test
    void uriPathBecomesPrefixWithoutTrailingSlashes() {
        // The lambda returns the prefix it is handed, so build yields the prefix the builder takes
        // from the URI.
        String prefix = new ServiceClientBuilder<String, Void>((target, p, config, httpClient) -> p)
                .setTarget(URI.create("http://service.example:8080/api//"))
                .build();

        // Both trailing slashes of /api// are dropped.
        assertEquals("/api", prefix);
        // A null path gives an empty prefix rather than null.
        assertEquals("", ServiceUri.normalizePathPrefix(null));
    }
}
