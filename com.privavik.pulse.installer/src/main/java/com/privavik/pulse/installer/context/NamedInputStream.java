package com.privavik.pulse.installer.context;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A resource of the installer: its name, its length in bytes and its contents.
 */
public class NamedInputStream extends FilterInputStream {

	private final String name;
	private final long length;

	public NamedInputStream(String name, long length, InputStream in) {
		super(in);
		this.name = name;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}
}
