package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * Puts a downloaded artifact where its request wants it: into the target repository of a mirror
 * request.
 */
@SuppressWarnings("restriction")
public class PulseDownloadContentProcessor {

	private static final String ID = "com.privavik.pulse2.client.common"; //$NON-NLS-1$

	/**
	 * @param destination the descriptor to store under, or null for one made from the artifact key
	 * @return whether the artifact was stored; otherwise the request holds the reason
	 */
	public static boolean postProcessDownload(PulseDownloadRequest request, PulseDownloadAttempt.AttemptInstance attempt, InputStream content,
			IArtifactDescriptor destination, IProgressMonitor monitor) {
		if (!(request.getArtifactRequest() instanceof MirrorRequest)) {
			request.addResult(new Status(IStatus.ERROR, ID, "Cannot store " + request.getArtifactRequest().getArtifactKey())); //$NON-NLS-1$
			return false;
		}
		IArtifactRepository target = P2Accessor.MirrorRequest_getTarget((MirrorRequest) request.getArtifactRequest());
		IArtifactDescriptor descriptor = destination != null ? destination : target.createArtifactDescriptor(request.getArtifactRequest().getArtifactKey());
		try (OutputStream out = target.getOutputStream(descriptor)) {
			content.transferTo(out);
			return true;
		} catch (ProvisionException | IOException e) {
			attempt.getMirror().reportPostProcessingFailure(request.getArtifactRequest().getArtifactKey().toString(),
					new Status(IStatus.ERROR, ID, e.getMessage(), e));
			request.addResult(new Status(IStatus.ERROR, ID, "Could not store " + request.getArtifactRequest().getArtifactKey(), e)); //$NON-NLS-1$
			return false;
		}
	}
}
