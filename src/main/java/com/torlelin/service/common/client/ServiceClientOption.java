/*
 * Constructor flags that skip system-property settings or allow following redirects.
 */
package com.torlelin.service.common.client;

public enum ServiceClientOption {
	NO_SYSTEM_PROPERTIES, ENABLE_REDIRECTS
}
