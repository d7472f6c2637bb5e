package com.privavik.pulse.installer.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the resources, such as images, that the keyed values of one document name.
 */
public interface IKeyedValueProvider {

	InputStream getResourceInputStream(String path) throws IOException;

	/**
	 * True for the defaults shipped with the installer, false for a definition's own values.
	 */
	boolean isDefault();
}
