package com.privavik.pulse.installer.model.delivery;

/**
 * One piece of software of a bundled package version; equal when id and version are.
 */
public class BundledDeliveryPackageVersionSoftware implements Comparable<BundledDeliveryPackageVersionSoftware> {

	private final String id;
	private final String title;
	private final String version;

	public BundledDeliveryPackageVersionSoftware(String id, String title, String version) {
		this.id = id;
		this.title = title;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	private String sortKey() {
		return (title != null && title.length() > 0 ? title : id) + "\u0001" + id + "\u0001" + version;
	}

	public int compareTo(BundledDeliveryPackageVersionSoftware o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BundledDeliveryPackageVersionSoftware && sortKey().equals(((BundledDeliveryPackageVersionSoftware) o).sortKey());
	}

	@Override
	public int hashCode() {
		return sortKey().hashCode();
	}
}
