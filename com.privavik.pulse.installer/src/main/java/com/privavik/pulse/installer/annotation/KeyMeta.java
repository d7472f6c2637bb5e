package com.privavik.pulse.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the configuration key held by a key field of a ConsumedKeySet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyMeta {
	String name() default "";

	String value() default "";

	boolean required() default true;
}
