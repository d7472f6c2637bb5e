package com.privavik.pulse.installer.exception;

/**
 * A component asked for a context it did not declare.
 */
public class UndeclaredTypedContextException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UndeclaredTypedContextException(Class<?> context, Class<?> component) {
		super("Context " + context.getName() + " is not declared by " + (component == null ? "the container" : component.getName()));
	}
}
