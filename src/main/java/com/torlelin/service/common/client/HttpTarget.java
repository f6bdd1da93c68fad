/*
 * Pairs an HTTP host with a path prefix, builds full request paths from them, and checks whether a
 * ServiceUri points at the same place.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.ServiceUri;

import javax.annotation.concurrent.Immutable;

import org.apache.http.HttpHost;

@Immutable
public class HttpTarget {
    private final HttpHost host;
    private final String prefix;

    public HttpTarget(HttpHost host, String prefix) {
        this.host = host;
        this.prefix = prefix;
    }

    public HttpTarget(ServiceUri uri) {
        this(ServiceUriUtils.getHttpHost(uri), uri.getPrefix());
    }

    public HttpHost getHost() {
        return host;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFullPath(String path) {
        // No separator is added: prefix "/api" with path "/svc" gives "/api/svc", and an empty
        // prefix returns the path as given.
        return prefix.isEmpty() ? path : prefix.concat(path);
    }

    @Override
    public String toString() {
        return host + prefix;
    }

    public boolean equivalentTo(ServiceUri uri) {
        // The scheme is compared case-sensitively and the host name ignoring case; the port and
        // prefix must match exactly.
        return host.getSchemeName().equals(uri.getScheme().toString())
                && host.getHostName().equalsIgnoreCase(uri.getHost())
                && host.getPort() == uri.getPort()
                && prefix.equals(uri.getPrefix());
    }
}
