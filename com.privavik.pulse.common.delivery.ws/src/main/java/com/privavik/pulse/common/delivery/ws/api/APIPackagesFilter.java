/*
 * Criteria for a package search sent inside APIFindPackagesRequest: sorted sets of pack, package,
 * delivery group and library strings plus a PackageState.
 */
package com.privavik.pulse.common.delivery.ws.api;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

public class APIPackagesFilter {

	private SortedSet<String> packs;
	private SortedSet<String> packages;
	private SortedSet<String> deliveryGroups;
	private SortedSet<String> libraries;
	private PackageState state;

	public APIPackagesFilter() {
	}

	/**
	 * No wrapper element, so each value becomes its own repeated pack element; the other three
	 * sets follow the same shape as package, group and library.
	 */
	@XmlElement(name = "pack")
	public SortedSet<String> getPacks() {
		return packs;
	}

	public void setPacks(SortedSet<String> packs) {
		this.packs = packs;
	}

	@XmlElement(name = "package")
	public SortedSet<String> getPackages() {
		return packages;
	}

	public void setPackages(SortedSet<String> packages) {
		this.packages = packages;
	}

	@XmlElement(name = "group")
	public SortedSet<String> getDeliveryGroups() {
		return deliveryGroups;
	}

	public void setDeliveryGroups(SortedSet<String> deliveryGroups) {
		this.deliveryGroups = deliveryGroups;
	}

	@XmlElement(name = "library")
	public SortedSet<String> getLibraries() {
		return libraries;
	}

	public void setLibraries(SortedSet<String> libraries) {
		this.libraries = libraries;
	}

	public PackageState getState() {
		return state;
	}

	public void setState(PackageState state) {
		this.state = state;
	}
	
	/**
	 * ANY sits beside the three specific states; state itself carries no JAXB annotation, unlike
	 * the sets.
	 */
	public enum PackageState {
		LIVE, PROMOTABLE, BUILDABLE, ANY
	}

}
