package com.privavik.pulse2.tools.bundlercp;

/**
 * Thrown when the .product file given to {@link BundleRCPTools#bundle} has no id attribute.
 */
public class MissingProductIDException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingProductIDException(String productFile) {
		super("The product in " + productFile + " has no id"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
