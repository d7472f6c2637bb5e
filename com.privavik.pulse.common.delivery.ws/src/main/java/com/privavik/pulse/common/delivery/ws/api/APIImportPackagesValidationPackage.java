/*
 * Holds the validation result for one package from an import check: its id plus the packs it
 * misses and the libraries it requires, each a sorted set of
 * APIImportPackagesValidationRequirement. Entries order themselves by package id so
 * APIImportPackagesValidationResponse can keep them in a sorted set.
 */
package com.privavik.pulse.common.delivery.ws.api;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class APIImportPackagesValidationPackage implements
		Comparable<APIImportPackagesValidationPackage> {

	private String packageId;
	private SortedSet<APIImportPackagesValidationRequirement> missingPacks;
	private SortedSet<APIImportPackagesValidationRequirement> requiredLibraries;

	public APIImportPackagesValidationPackage() {
	}

	@XmlAttribute(name="package-id")
	public String getPackageId() {
		return packageId;
	}
	
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	/**
	 * Written as one missing-packs wrapper with a pack child per entry; required libraries use the
	 * same shape under required-libraries.
	 */
	@XmlElementWrapper(name="missing-packs")
	@XmlElement(name="pack")
	public SortedSet<APIImportPackagesValidationRequirement> getMissingPacks() {
		return missingPacks;
	}

	public void setMissingPacks(
			SortedSet<APIImportPackagesValidationRequirement> missingPacks) {
		this.missingPacks = missingPacks;
	}

	@XmlElementWrapper(name="required-libraries")
	@XmlElement(name="library")
	public SortedSet<APIImportPackagesValidationRequirement> getRequiredLibraries() {
		return requiredLibraries;
	}

	public void setRequiredLibraries(
			SortedSet<APIImportPackagesValidationRequirement> requiredLibraries) {
		this.requiredLibraries = requiredLibraries;
	}

	/**
	 * Identity gives 0 and a null argument sorts this entry after it; otherwise package ids
	 * decide, so both must be non-null, and equal ids count as one element in a sorted set.
	 */
	@Override
	public int compareTo(APIImportPackagesValidationPackage apiipvp) {
		if (this == apiipvp) {
			return 0;
		}
		if (apiipvp == null) {
			return 1;
		}
		return this.getPackageId().compareTo(apiipvp.getPackageId());
	}
}
