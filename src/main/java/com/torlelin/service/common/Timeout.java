/*
 * Runtime annotation giving a method or type a time limit, counted in unit, which defaults to
 * milliseconds.
 */
package com.torlelin.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Timeout {
	long value();

	TimeUnit unit() default TimeUnit.MILLISECONDS;
}
