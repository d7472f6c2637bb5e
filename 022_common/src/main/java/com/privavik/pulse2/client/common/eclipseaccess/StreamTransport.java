package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.repository.Transport;

/**
 * The p2 transport of a standalone agent: reads locations through java.net URL connections.
 */
public class StreamTransport extends Transport {

	private static final String ID = "com.privavik.pulse2.client.common"; //$NON-NLS-1$

	@Override
	public IStatus download(URI toDownload, OutputStream target, long startPos, IProgressMonitor monitor) {
		try (InputStream in = stream(toDownload, monitor)) {
			long skipped = in.skip(startPos);
			if (skipped < startPos)
				return new Status(IStatus.ERROR, ID, "Could not resume " + toDownload); //$NON-NLS-1$
			in.transferTo(target);
			return Status.OK_STATUS;
		} catch (IOException | CoreException e) {
			return new Status(IStatus.ERROR, ID, "Could not download " + toDownload, e); //$NON-NLS-1$
		}
	}

	@Override
	public IStatus download(URI toDownload, OutputStream target, IProgressMonitor monitor) {
		return download(toDownload, target, 0, monitor);
	}

	@Override
	public InputStream stream(URI toDownload, IProgressMonitor monitor) throws FileNotFoundException, CoreException {
		try {
			return toDownload.toURL().openStream();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, ID, "Could not read " + toDownload, e)); //$NON-NLS-1$
		}
	}

	@Override
	public long getLastModified(URI toDownload, IProgressMonitor monitor) throws CoreException, FileNotFoundException {
		try {
			URLConnection connection = toDownload.toURL().openConnection();
			long modified = connection.getLastModified();
			if ("file".equals(toDownload.getScheme()) && !new java.io.File(toDownload).exists()) //$NON-NLS-1$
				throw new FileNotFoundException(toDownload.toString());
			return modified;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, ID, "Could not read " + toDownload, e)); //$NON-NLS-1$
		}
	}
}
