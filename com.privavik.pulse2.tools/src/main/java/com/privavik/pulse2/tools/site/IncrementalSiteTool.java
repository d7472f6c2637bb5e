package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.tools.site.internal.Pack200Optimizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * Site helpers for comparing artifacts as plain files.
 */
@SuppressWarnings("restriction")
public class IncrementalSiteTool {

	/**
	 * A file holding an artifact's canonical content; {@link #cleanup()} removes it when it is a
	 * temporary copy.
	 */
	public static class ComparableFile {
		public final File file;
		private final boolean temporary;

		public ComparableFile(File file, boolean temporary) {
			this.file = file;
			this.temporary = temporary;
		}

		public void cleanup() {
			if (temporary)
				file.delete();
		}
	}

	/**
	 * The canonical file of the descriptor: the repository's own file when it is canonical and
	 * local, else a temporary copy (unpacked when the descriptor is packed).
	 */
	public static ComparableFile prepareFileForDescriptor(IArtifactRepository repository,
			IArtifactDescriptor descriptor, IProgressMonitor monitor) throws IOException {
		boolean packed = "packed".equals(descriptor.getProperty(IArtifactDescriptor.FORMAT)); //$NON-NLS-1$
		if (!packed && repository instanceof SimpleArtifactRepository) {
			File file = ((SimpleArtifactRepository) repository).getArtifactFile(descriptor);
			if (file != null && file.isFile())
				return new ComparableFile(file, false);
		}
		File temp = File.createTempFile("pulse.artifact.", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
		OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
		try {
			if (packed && repository instanceof SimpleArtifactRepository) {
				Pack200Optimizer.getArtifact((SimpleArtifactRepository) repository, descriptor, out, monitor);
			} else {
				IStatus status = packed ? repository.getArtifact(descriptor, out, monitor)
						: repository.getRawArtifact(descriptor, out, monitor);
				if (!status.isOK())
					throw new IOException(status.getMessage(), status.getException());
			}
		} catch (IOException e) {
			out.close();
			temp.delete();
			throw e;
		}
		out.close();
		return new ComparableFile(temp, true);
	}
}
