/*
 * Runtime annotation on a method or type that names the OperationCategory subtype it belongs to.
 */
package com.torlelin.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Category {
	Class<? extends OperationCategory> value();
}
