/*
 * Wraps an artifact repository and leaves to subclasses whether it is local and which mirrors it
 * offers.
 */
package com.privavik.pulse2.client.common.internal.download;

import java.util.List;

import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * An artifact repository downloads come from, with its mirrors.
 */
public abstract class PulseDownloadRepository {

	private final IArtifactRepository artifactRepository;

	protected PulseDownloadRepository(IArtifactRepository artifactRepository) {
		this.artifactRepository = artifactRepository;
	}

	public IArtifactRepository getArtifactRepository() {
		return artifactRepository;
	}

	/**
	 * Subclasses supply this list; hasMirrors is declared separately and is not derived from it
	 * here.
	 */
	public abstract List<PulseMirror> getMirrors();

	public abstract boolean hasMirrors();

	public abstract boolean isLocal();
}
