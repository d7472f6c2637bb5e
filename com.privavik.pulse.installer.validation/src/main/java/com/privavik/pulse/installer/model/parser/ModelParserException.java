package com.privavik.pulse.installer.model.parser;

/**
 * An installer model document could not be read or written; the cause tells why.
 */
public class ModelParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
