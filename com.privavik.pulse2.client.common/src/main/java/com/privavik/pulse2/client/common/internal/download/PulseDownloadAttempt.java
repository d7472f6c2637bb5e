package com.privavik.pulse2.client.common.internal.download;

import java.net.URI;

import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * Trying to download the artifact of a request, as a strategy chooses.
 */
public class PulseDownloadAttempt {

	/**
	 * One try: a descriptor and the mirror to fetch it from.
	 */
	public static class AttemptInstance {
		private final PulseDownloadDescriptor descriptor;
		private final PulseMirror mirror;

		public AttemptInstance(PulseDownloadDescriptor descriptor, PulseMirror mirror) {
			this.descriptor = descriptor;
			this.mirror = mirror;
		}

		public PulseDownloadDescriptor getDescriptor() {
			return descriptor;
		}

		public PulseMirror getMirror() {
			return mirror;
		}

		public IArtifactDescriptor getRawDescriptor() {
			return descriptor.getArtifactDescriptor();
		}

		/**
		 * @return the location on the mirror
		 */
		public URI getLocation() {
			return mirror == null ? descriptor.getLocation() : mirror.getMirrorLocation(descriptor.getLocation());
		}

		/**
		 * @return the descriptor of what this attempt downloads
		 */
		public IArtifactDescriptor toArtifactDescriptor() {
			return descriptor.getArtifactDescriptor();
		}
	}

	private final IDownloadPhaseStrategy strategy;
	private final PulseDownloadRequest request;

	public PulseDownloadAttempt(IDownloadPhaseStrategy strategy, PulseDownloadRequest request) {
		this.strategy = strategy;
		this.request = request;
	}

	public IDownloadPhaseStrategy getStrategy() {
		return strategy;
	}

	public PulseDownloadRequest getRequest() {
		return request;
	}
}
