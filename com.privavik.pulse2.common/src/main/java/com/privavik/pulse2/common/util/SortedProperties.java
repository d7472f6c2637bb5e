package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that are stored with their keys in sorted order, so files written from them are
 * stable.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(sorted().keySet());
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.synchronizedSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted().entrySet()));
	}

	/**
	 * A sorted copy made from the table itself: a TreeMap built from this object would call
	 * entrySet() again.
	 */
	private synchronized TreeMap<Object, Object> sorted() {
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet())
			sorted.put(entry.getKey(), entry.getValue());
		return sorted;
	}

	public synchronized void load(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	/**
	 * Writes the properties to the file, with the comment (may be null) on top.
	 */
	public synchronized void save(File file, String comment) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, comment);
		}
	}
}
