package com.privavik.pulse2.client.properties;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes properties as {@code <properties><property name value modified binary/></properties>}.
 */
public class PropertyCache {

	private static final PropertyCache instance = new PropertyCache();

	public static PropertyCache getDefault() {
		return instance;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
	}

	public void writeDirect(Writer writer, CachedProperties properties) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n"); //$NON-NLS-1$
		for (Property<?> p : properties.getProperties().values()) {
			writer.write("  <property name=\"" + escape(p.getName()) + "\" value=\"" + escape(String.valueOf(p.getValue())) + '"'); //$NON-NLS-1$ //$NON-NLS-2$
			if (p.getModifiedOn() != null)
				writer.write(" modified=\"" + p.getModifiedOn().getTime() + '"'); //$NON-NLS-1$
			if (p instanceof BinaryProperty)
				writer.write(" binary=\"true\""); //$NON-NLS-1$
			writer.write("/>\n"); //$NON-NLS-1$
		}
		writer.write("</properties>\n"); //$NON-NLS-1$
	}
}
