/*
 * Describes one candidate source for a request's artifact, a descriptor inside a repository, and
 * derives from that descriptor its location and its advertised download size.
 */
package com.privavik.pulse2.client.common.internal.download;

import java.net.URI;

import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * One way to get the artifact of a request: a descriptor in a repository.
 */
@SuppressWarnings("restriction")
public class PulseDownloadDescriptor {

	private final PulseDownloadRequest request;
	private final PulseDownloadRepository repository;
	private final IArtifactDescriptor artifactDescriptor;

	public PulseDownloadDescriptor(PulseDownloadRequest request, PulseDownloadRepository repository, IArtifactDescriptor artifactDescriptor) {
		this.request = request;
		this.repository = repository;
		this.artifactDescriptor = artifactDescriptor;
	}

	public PulseDownloadRequest getRequest() {
		return request;
	}

	public PulseDownloadRepository getRepository() {
		return repository;
	}

	public IArtifactDescriptor getArtifactDescriptor() {
		return artifactDescriptor;
	}

	/**
	 * @return where the descriptor's bytes are
	 */
	public URI getLocation() {
		// A simple repository computes the location itself; any other repository needs an
		// artifact.reference property that parses as a URI, because URI.create throws otherwise.
		if (repository.getArtifactRepository() instanceof SimpleArtifactRepository)
			return ((SimpleArtifactRepository) repository.getArtifactRepository()).getLocation(artifactDescriptor);
		return URI.create(artifactDescriptor.getProperty("artifact.reference")); //$NON-NLS-1$
	}

	/**
	 * @return the bytes to download (download.size), or 0 when unknown
	 */
	public long actualDownloadSize() {
		// A missing or non-numeric download.size, such as "12kB", gives 0, which adds nothing when
		// PulseDownloadRequest.downloadSize takes the maximum over descriptors.
		String size = artifactDescriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
		try {
			return size == null ? 0 : Long.parseLong(size);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
