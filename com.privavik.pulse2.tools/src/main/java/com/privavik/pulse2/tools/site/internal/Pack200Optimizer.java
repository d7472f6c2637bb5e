/*
 * getArtifact looks up the file the repository keeps for the packed descriptor, reads it through a
 * buffer and a gzip decoder, and lets the Commons Compress unpacker write entries into a
 * JarOutputStream laid over the caller's stream. The caller keeps ownership of destination, which
 * is finished but not closed.
 */
package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * Restores the canonical jar of a pack200-packed artifact (the .pack.gz file of a simple
 * repository); the JDK's unpacker is gone since Java 14, so Commons Compress unpacks it.
 */
@SuppressWarnings("restriction")
public class Pack200Optimizer {

	public static void getArtifact(SimpleArtifactRepository repository, IArtifactDescriptor packed,
			OutputStream destination, IProgressMonitor monitor) throws IOException {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		File file = repository.getArtifactFile(packed);
		// A descriptor with no file, or one that points at a folder, fails here before any
		// progress is reported.
		if (file == null || !file.isFile())
			throw new FileNotFoundException("No packed file for " + packed.getArtifactKey());
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			in = new GZIPInputStream(in);
			JarOutputStream jar = new JarOutputStream(destination);
			Pack200.newUnpacker().unpack(in, jar);
			// finish writes the jar's central directory but leaves destination open, so the caller
			// can go on using it or close it.
			jar.finish();
		} finally {
			in.close();
		}
		// The single unit of work is reported only when unpacking succeeds.
		progress.worked(1);
	}
}
