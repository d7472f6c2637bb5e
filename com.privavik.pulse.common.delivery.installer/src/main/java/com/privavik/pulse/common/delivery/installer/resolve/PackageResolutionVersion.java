package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * The part of a package's resolution for one version of its primary pack: the repositories to
 * resolve from, the root units (id to version range) and the units resolved per platform.
 */
public class PackageResolutionVersion implements Comparable<PackageResolutionVersion> {

	private final SoftwarePackVersion version;
	private final SortedSet<RepositoryURI> repositories = new TreeSet<RepositoryURI>();
	private final Map<String, VersionRange> roots = new LinkedHashMap<String, VersionRange>();
	private final List<PackageResolution.PackageResolutionVersionArchitecture> architectures = new ArrayList<PackageResolution.PackageResolutionVersionArchitecture>();

	public PackageResolutionVersion(SoftwarePackVersion version) {
		this.version = version;
	}

	public SoftwarePackVersion getVersion() {
		return version;
	}

	public SortedSet<RepositoryURI> getRepositories() {
		return repositories;
	}

	/**
	 * Root unit ids with their version ranges; the later of two ranges for one id wins.
	 */
	public Map<String, VersionRange> getRoots() {
		return roots;
	}

	public List<PackageResolution.PackageResolutionVersionArchitecture> getArchitectures() {
		return architectures;
	}

	@Override
	public int compareTo(PackageResolutionVersion o) {
		return version.compareTo(o.version);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PackageResolutionVersion && compareTo((PackageResolutionVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return version.getVersion() == null ? 0 : version.getVersion().hashCode();
	}
}
