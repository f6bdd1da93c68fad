/*
 * Management calls on a running service: read its info (never null), pair and unpair, each able to
 * throw IOException.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.RunningServiceInfo;

import java.io.IOException;

import javax.annotation.Nonnull;

public interface ServiceManagementClient {
	@Nonnull
	RunningServiceInfo getServiceInfo() throws IOException;

	void pair() throws IOException;

	void unpair() throws IOException;
}
