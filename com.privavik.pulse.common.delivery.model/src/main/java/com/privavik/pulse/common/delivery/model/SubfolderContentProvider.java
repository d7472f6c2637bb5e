package com.privavik.pulse.common.delivery.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of a part of an object kept in a subfolder of the object's own files, e.g. those of one
 * version of a pack ("VERSION/...").
 */
public class SubfolderContentProvider implements IContentProvider {

	private final IContentProvider parent;
	private final String prefix;

	public SubfolderContentProvider(IContentProvider parent, String subfolder) {
		this.parent = parent;
		this.prefix = subfolder + "/"; //$NON-NLS-1$
	}

	public InputStream getStream(String path) throws IOException {
		return parent.getStream(prefix + path);
	}

	public String[] getAllChildPaths() {
		List<String> result = new ArrayList<String>();
		for (String path : parent.getAllChildPaths()) {
			if (path.startsWith(prefix))
				result.add(path.substring(prefix.length()));
		}
		return result.toArray(new String[result.size()]);
	}

	public File getFileFor(String path) {
		return parent.getFileFor(prefix + path);
	}
}
