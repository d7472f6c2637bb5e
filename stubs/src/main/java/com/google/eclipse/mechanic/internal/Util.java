/* Small stand-in for Workspace Mechanic, which no registry serves; written from its callers in this repository. */
package com.google.eclipse.mechanic.internal;

import java.io.IOException;
import java.io.InputStream;

public class Util {

	/** Reads the stream to its end; the caller closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
