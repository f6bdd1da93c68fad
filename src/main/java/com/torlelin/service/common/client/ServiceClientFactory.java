/*
 * Turns a built HTTP client, target host, path prefix and config into a client.
 */
package com.torlelin.service.common.client;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;

public interface ServiceClientFactory<C, T> {
	T create(HttpHost target, String prefix, C config, CloseableHttpClient httpClient);
}
