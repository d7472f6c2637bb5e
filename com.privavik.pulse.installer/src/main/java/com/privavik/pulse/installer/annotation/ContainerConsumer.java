/*
 * Runtime-visible type annotation holding an array of classes with no default, so each use must
 * give the array explicitly.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContainerConsumer {
	Class<?>[] value();
}
