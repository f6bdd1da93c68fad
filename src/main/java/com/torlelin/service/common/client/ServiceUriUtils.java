/*
 * Static helpers that convert between ServiceUri and HttpHost, keeping scheme, host and port in
 * both directions.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.ServiceUri;

import org.apache.http.HttpHost;

public class ServiceUriUtils {

	private ServiceUriUtils() {
	}

	public static HttpHost getHttpHost(ServiceUri uri) {
		return new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme().toString());
	}

	public static ServiceUri fromHttpHost(HttpHost httpHost) {
		return fromHttpHost(httpHost, "");
	}

	public static ServiceUri fromHttpHost(HttpHost httpHost, String prefix) {
		// Only the exact scheme name "http" maps to HTTP, and any other scheme becomes HTTPS.
		return new ServiceUri(
				"http".equals(httpHost.getSchemeName()) ? ServiceUri.Scheme.HTTP : ServiceUri.Scheme.HTTPS,
				httpHost.getHostName(), httpHost.getPort(), prefix);
	}
}
