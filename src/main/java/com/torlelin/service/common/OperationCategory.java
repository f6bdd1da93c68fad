package com.torlelin.service.common;

/**
 * Marker of an operation category: callers declare their categories as subtypes
 * and name them in {@link Category}.
 */
public interface OperationCategory {
}
