package com.torlelin.service.common;

import java.util.Locale;

import javax.annotation.concurrent.Immutable;

/**
 * Scheme, host, port and path prefix of a service.
 */
@Immutable
public class ServiceUri {
	public enum Scheme {
		HTTP, HTTPS;

		@Override
		public String toString() {
			// Lower case, as URI and HttpHost scheme names are written, e.g. "http".
			return name().toLowerCase(Locale.ROOT);
		}
	}

	private final Scheme scheme;
	private final String host;
	private final int port;
	private final String prefix;

	public ServiceUri(Scheme scheme, String host, int port, String prefix) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.prefix = prefix;
	}

	public Scheme getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the path as a service prefix: never null, without trailing slashes
	 */
	public static String normalizePathPrefix(String path) {
		// Strips only trailing slashes: "/api//" gives "/api", "/" gives "" and null gives "".
		return path != null ? path.replaceFirst("/+$", "") : "";
	}
}
