package com.privavik.pulse2.client.common.internal.download;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

/**
 * The download of the artifact of one p2 artifact request: the descriptors it can come from,
 * what each try gave, and the try that succeeded.
 */
public class PulseDownloadRequest {

	private final IArtifactRequest artifactRequest;
	private final List<PulseDownloadDescriptor> rawDescriptors = new ArrayList<PulseDownloadDescriptor>();
	private final MultiStatus status;
	private PulseDownloadAttempt.AttemptInstance successfulAttempt;

	public PulseDownloadRequest(IArtifactRequest artifactRequest) {
		this.artifactRequest = artifactRequest;
		this.status = new MultiStatus("com.privavik.pulse2.client.common", 0, "Download of " + artifactRequest.getArtifactKey(), null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IArtifactRequest getArtifactRequest() {
		return artifactRequest;
	}

	public List<PulseDownloadDescriptor> getRawDescriptors() {
		return rawDescriptors;
	}

	public void addDescriptor(PulseDownloadDescriptor descriptor) {
		rawDescriptors.add(descriptor);
	}

	/**
	 * @return the largest size a descriptor gives, or 0 when none is known
	 */
	public long downloadSize() {
		long size = 0;
		for (PulseDownloadDescriptor descriptor : rawDescriptors)
			size = Math.max(size, descriptor.actualDownloadSize());
		return size;
	}

	public synchronized void addResult(IStatus result) {
		status.add(result);
	}

	/**
	 * @return the results so far; an error once the request failed
	 */
	public synchronized IStatus getStatus() {
		return status;
	}

	public synchronized void markSuccessful(PulseDownloadAttempt.AttemptInstance attempt) {
		successfulAttempt = attempt;
	}

	public synchronized void markFailure() {
		if (status.isOK())
			status.add(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Download failed")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public synchronized PulseDownloadAttempt.AttemptInstance getSuccessfulAttempt() {
		return successfulAttempt;
	}
}
