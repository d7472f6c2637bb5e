/* Small stand-in for Workspace Mechanic, which no registry serves; written from its callers in this repository. */
package com.google.eclipse.mechanic;

import java.io.IOException;
import java.io.InputStream;

/** A task held in a file. */
public interface IResourceTaskReference {

	/** The file name, e.g. "Foo.class". */
	String getName();

	String getPath();

	InputStream newInputStream() throws IOException;
}
