/* Small stand-in for Workspace Mechanic, which no registry serves; written from its callers in this repository. */
package com.google.eclipse.mechanic.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.eclipse.mechanic.IResourceTaskReference;

/** Finds task files in one folder. */
public class FileTaskProvider {

	private final File dir;

	public FileTaskProvider(File dir) {
		this.dir = dir;
	}

	/** The files of the folder whose names end with suffix. */
	public List<IResourceTaskReference> getTaskReferences(String suffix) {
		List<IResourceTaskReference> result = new ArrayList<IResourceTaskReference>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isFile() && file.getName().endsWith(suffix)) {
					result.add(new IResourceTaskReference() {
						public String getName() {
							return file.getName();
						}

						public String getPath() {
							return file.getPath();
						}

						public InputStream newInputStream() throws IOException {
							return new FileInputStream(file);
						}
					});
				}
			}
		}
		return result;
	}
}
