package com.privavik.pulse.common.delivery.installer.resolve;

import java.net.URI;

/**
 * A p2 repository of a package: its address for resolution and building, its address for end
 * users' online installs and upgrades, and whether it is a metadata or an artifact repository.
 */
public class RepositoryURI implements Comparable<RepositoryURI> {

	private final URI uriForResolutionAndBuild;
	private final URI uriForOnlineInstallsAndUpgrades;
	private final boolean metadata;

	public RepositoryURI(URI uriForResolutionAndBuild, URI uriForOnlineInstallsAndUpgrades, boolean metadata) {
		this.uriForResolutionAndBuild = uriForResolutionAndBuild;
		this.uriForOnlineInstallsAndUpgrades = uriForOnlineInstallsAndUpgrades;
		this.metadata = metadata;
	}

	public URI getUriForResolutionAndBuild() {
		return uriForResolutionAndBuild;
	}

	public URI getUriForOnlineInstallsAndUpgrades() {
		return uriForOnlineInstallsAndUpgrades;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public boolean isArtifact() {
		return !metadata;
	}

	@Override
	public int compareTo(RepositoryURI o) {
		int result = uriForResolutionAndBuild.compareTo(o.uriForResolutionAndBuild);
		return result != 0 ? result : Boolean.compare(metadata, o.metadata);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RepositoryURI && compareTo((RepositoryURI) obj) == 0;
	}

	@Override
	public int hashCode() {
		return uriForResolutionAndBuild.hashCode() * 2 + (metadata ? 1 : 0);
	}

	@Override
	public String toString() {
		return (metadata ? "metadata " : "artifacts ") + uriForResolutionAndBuild; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
