/*
 * Holds a requirement for one catalog software entry as an int id plus a p2 version range, read
 * from and written to the software and range attributes of a requirement element. The id alone is
 * the key, so two requirements for the same entry are equivalent whatever their ranges. The
 * catalog entry found while resolving is a side value: it is set and read back on the same object
 * and is never written to XML.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * Software from the realm's catalog, by catalog id and version range. The catalog entry found
 * while resolving is kept with it.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	static final String TYPE = "software"; //$NON-NLS-1$

	private int catalogSoftwareID;
	/**
	 * Starts as the empty range. read falls back to the same empty range when the attribute is
	 * absent, and write emits the range whenever the field is non-null.
	 */
	private VersionRange omniRange = VersionRange.emptyRange;
	/**
	 * Marked transient, so Java serialization skips it, and write leaves it out of the XML, so it
	 * lives only in this object.
	 */
	private transient ClientCatalogSoftware resolved;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return String.valueOf(catalogSoftwareID);
	}

	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolved = software;
	}

	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolved;
	}

	@Override
	protected void read(Element element) {
		// getAttribute returns an empty string for a missing attribute, so a missing or
		// non-numeric software attribute throws NumberFormatException.
		catalogSoftwareID = Integer.parseInt(element.getAttribute("software")); //$NON-NLS-1$
		String range = attr(element, "range"); //$NON-NLS-1$
		// A range that cannot be parsed makes VersionRange.create throw.
		omniRange = range == null ? VersionRange.emptyRange : VersionRange.create(range);
	}

	@Override
	protected void write(Element element) {
		attr(element, "software", catalogSoftwareID); //$NON-NLS-1$
		attr(element, "range", omniRange); //$NON-NLS-1$
	}
}
