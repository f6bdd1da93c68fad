/*
 * Assembles an Apache HttpClient with pooling, retry, keep-alive and timeout defaults, then passes
 * it, along with a target host, a path prefix and an optional config, to a ServiceClientFactory
 * that produces the finished client. Setters either change the shared HttpClientBuilder or fill
 * the target, prefix and requestConfig fields, and each returns this for chaining. Unless the
 * factory only wraps the HTTP client, a setTarget overload must run before build(). Flags given to
 * the constructor decide whether system properties are applied and whether redirects are followed,
 * and subclasses can supply the factory's config by overriding buildConfig.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.ServiceUri;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Builder for convenient creation of service clients.
 * </p>
 */
public class ServiceClientBuilder<T, C> {
	/**
	 * Lets a function that needs only the HTTP client act as a full factory by ignoring target,
	 * prefix and config; build() checks for this type to waive the target requirement.
	 */
	private static class ServiceClientFactory1Adapter<C, T> implements ServiceClientFactory<C, T> {
		private final Function<CloseableHttpClient, T> function;

		ServiceClientFactory1Adapter(Function<CloseableHttpClient, T> function) {
			this.function = function;
		}

		@Override
		public T create(HttpHost target, String prefix, C config, CloseableHttpClient httpClient) {
			return function.apply(httpClient);
		}
	}

	/**
	 * Connect, socket and pool-lease timeouts are all 30 seconds and cookies are ignored; build()
	 * uses this when no request config was set, and setTimeout copies it as a base.
	 */
	public static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom()
			.setConnectTimeout(30_000)
			.setSocketTimeout(30_000)
			.setConnectionRequestTimeout(30_000)
			.setCookieSpec(CookieSpecs.IGNORE_COOKIES)
			.build();

	public static final int DEFAULT_MAX_CONNECTIONS = 40;

	private final ServiceClientFactory<C, T> factory;

	/**
	 * Field initializers run before the constructor body, so the option handling there is layered
	 * on these defaults; the retry handler retries idempotent requests up to twice, even after
	 * they were sent.
	 */
	private final HttpClientBuilder builder = HttpClientBuilder.create()
			.setMaxConnTotal(DEFAULT_MAX_CONNECTIONS)
			.setMaxConnPerRoute(DEFAULT_MAX_CONNECTIONS)
			.setRetryHandler(new StandardHttpRequestRetryHandler(2, true))
			.setKeepAliveStrategy(createLimitedConnectionKeepAliveStrategy(60_000));

	/**
	 * Remains null until a setTarget overload runs.
	 */
	private HttpHost target;
	private String prefix;
	private RequestConfig requestConfig;

	/**
	 * The default strategy supplies the server's advertised keep-alive in milliseconds and the
	 * lambda returns the smaller value, so a 120-second header with the 60_000 cap gives 60000.
	 */
	private static ConnectionKeepAliveStrategy createLimitedConnectionKeepAliveStrategy(long maxKeepAliveTime) {
		return (response, context) -> {
			long duration = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, context);

			return Math.min(duration, maxKeepAliveTime);
		};
	}

	public ServiceClientBuilder(ServiceClientFactory<C, T> factory) {
		this(factory, Collections.emptySet());
	}

	/**
	 * Wrapping the function in the adapter makes setTarget optional for this builder.
	 */
	public ServiceClientBuilder(Function<CloseableHttpClient, T> factory) {
		this(new ServiceClientFactory1Adapter<>(factory), Collections.emptySet());
	}

	public ServiceClientBuilder(ServiceClientFactory<C, T> factory, ServiceClientOption... options) {
		this(factory, optionsAsSet(options));
	}

	/**
	 * Null or empty varargs yield an empty set, and duplicate options collapse into one entry.
	 */
	private static Set<ServiceClientOption> optionsAsSet(ServiceClientOption[] options) {
		if (options == null || options.length == 0) {
			return Collections.emptySet();
		}

		final EnumSet<ServiceClientOption> set = EnumSet.noneOf(ServiceClientOption.class);

		Collections.addAll(set, options);

		return set;
	}

	/**
	 * options must not be null, because contains is called on it; system properties are read and
	 * redirects disabled unless the matching option is present.
	 */
	public ServiceClientBuilder(ServiceClientFactory<C, T> factory, Set<ServiceClientOption> options) {
		this.factory = factory;
		if (!options.contains(ServiceClientOption.NO_SYSTEM_PROPERTIES)) {
			builder.useSystemProperties();
		}
		if (!options.contains(ServiceClientOption.ENABLE_REDIRECTS)) {
			builder.disableRedirectHandling();
		}
	}

	/**
	 * Produces the configured CloseableHttpClient itself, and because it is an adapter, build()
	 * needs no target.
	 */
	public static final ServiceClientFactory<Void, CloseableHttpClient> HTTP_CLIENT_FACTORY = new ServiceClientFactory1Adapter<>(Function.identity());

	public ServiceClientBuilder<T, C> setTarget(String host, int port) {
		return setTarget(new HttpHost(host, port));
	}

	public ServiceClientBuilder<T, C> setTarget(HttpHost target) {
		this.target = Objects.requireNonNull(target);
		return this;
	}

	/**
	 * Overwrites both target and prefix, so a prefix set earlier is lost unless setPrefix is
	 * called again afterwards.
	 */
	public ServiceClientBuilder<T, C> setTarget(ServiceUri uri) {
		this.target = ServiceUriUtils.getHttpHost(uri);
		this.prefix = uri.getPrefix();
		return this;
	}

	/**
	 * Scheme, host and port come from the URI, and its path becomes the normalized prefix.
	 */
	public ServiceClientBuilder<T, C> setTarget(URI uri) {
		this.target = URIUtils.extractHost(uri);
		this.prefix = ServiceUri.normalizePathPrefix(uri.getPath());
		return this;
	}

	/**
	 * Differ from URI.getPath() that this returns always a valid prefix (and not null value).
	 * 
	 * @return service prefix extracted from URI
	 * @deprecated Use {@link ServiceUri#normalizePathPrefix(String)}
	 */
	@Deprecated
	public static String extractPath(URI uri) {
		String path = uri.getPath();

		// Strips only trailing slashes, so "/api//" becomes "/api", "/" becomes "" and a null path
		// gives "".
		return path != null ? path.replaceFirst("/+$", "") : "";
	}

	public ServiceClientBuilder<T, C> setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public ServiceClientBuilder<T, C> setDefaultRequestConfig(RequestConfig requestConfig) {
		this.requestConfig = requestConfig;
		return this;
	}

	/**
	 * Copying keeps the other settings, such as the cookie spec, and puts the same millisecond
	 * value into all three timeouts.
	 */
	public ServiceClientBuilder<T, C> setTimeout(long timeout) {
		this.requestConfig = RequestConfig.copy(requestConfig != null ? requestConfig : DEFAULT_REQUEST_CONFIG)
				.setSocketTimeout((int) timeout)
				.setConnectTimeout((int) timeout)
				.setConnectionRequestTimeout((int) timeout)
				.build();
		return this;
	}

	/**
	 * Per-route and total limits are set equal, so a single target host can use the whole pool.
	 */
	public ServiceClientBuilder<T, C> setMaxConnections(int maxConnections) {
		this.builder.setMaxConnPerRoute(maxConnections);
		this.builder.setMaxConnTotal(maxConnections);
		return this;
	}

	public ServiceClientBuilder<T, C> setSslContext(SSLContext sslContext) {
		this.builder.setSSLContext(sslContext);
		return this;
	}

	private static final Logger log = LoggerFactory.getLogger(ServiceClientBuilder.class);

	public ServiceClientBuilder<T, C> setTrustStrategy(TrustStrategy trustStrategy) {
		try {
			// With a null trust store the JVM default trust anchors still apply, and the strategy
			// can additionally accept a certificate chain.
			SSLContext context = SSLContexts.custom().loadTrustMaterial(null, trustStrategy).build();
			this.builder.setSSLContext(context);
		} catch (GeneralSecurityException e) {
			log.error("Error building SSLContext", e);
		}
		return this;
	}

	public ServiceClientBuilder<T, C> setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.builder.setSSLHostnameVerifier(hostnameVerifier);
		return this;
	}

	public ServiceClientBuilder<T, C> trustAll() {
		setTrustStrategy(TrustAllStrategy.INSTANCE);
		setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		return this;
	}

	/**
	 * @deprecated Use {@link #setBasicAuthentication(String, String)}
	 */
	@Deprecated
	public ServiceClientBuilder<T, C> setBasicAuthenticationCredentials(String username, String password) {
		return setBasicAuthentication(username, password);
	}
	
	public ServiceClientBuilder<T, C> setBasicAuthentication(String username, String password) {
		// For "u" and "p" the UTF-8 bytes of "u:p" encode to "dTpw", so the header value is "Basic
		// dTpw".
		String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		return setAuthentication("Basic " + token);
	}

	public ServiceClientBuilder<T, C> setAuthentication(String authenticationHeader) {
		// setDefaultHeaders replaces the whole default-header list, so only the last
		// authentication call, or a later setDefaultHeaders through configureHttp, takes effect.
		builder.setDefaultHeaders(Collections.singletonList(new BasicHeader("Authorization", authenticationHeader)));
		return this;
	}
	
	public ServiceClientBuilder<T, C> configureHttp(Consumer<HttpClientBuilder> configurer) {
		// The configurer runs immediately against the shared builder, so whichever setter or
		// configurer runs later wins.
		configurer.accept(builder);
		return this;
	}

	/**
	 * The base builder has no config, so factories receive null unless a subclass overrides this.
	 */
	protected C buildConfig() {
		return null;
	}

	public T build() {
		if (needTarget() && target == null) {
			throw new IllegalStateException("Target is not configured");
		}

		// This step runs at build time, so any default request config set through configureHttp is
		// replaced here.
		this.builder.setDefaultRequestConfig(requestConfig != null ? requestConfig : DEFAULT_REQUEST_CONFIG);

		// Every call builds a new HttpClient from the current builder state, and a missing prefix
		// is passed as "".
		return factory.create(target, prefix != null ? prefix : "", buildConfig(), builder.build());
	}

	private boolean needTarget() {
		// Only adapter-wrapped factories, HTTP_CLIENT_FACTORY among them, skip the target check.
		return !(factory instanceof ServiceClientFactory1Adapter);
	}
}
