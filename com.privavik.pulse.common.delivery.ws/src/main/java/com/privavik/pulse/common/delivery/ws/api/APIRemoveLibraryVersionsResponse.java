/*
 * Reply to a remove-versions request: the library title as an attribute plus three sorted sets of
 * OSGi versions. Each set is written as a wrapper element (removed, in-use, unused) holding one
 * version element per entry, converted through VersionXmlAdapter. hasVersionInformation lets
 * callers check whether any of the three sets holds anything before reporting them.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name="remove-versions")
public class APIRemoveLibraryVersionsResponse extends AbstractDeliveryWebServiceResponse {

	private String title;
	/**
	 * Any of the three sets may be null. JAXB then writes no wrapper element for it, and
	 * hasContents treats null the same as an empty set.
	 */
	private SortedSet<Version> versionsRemoved;
	private SortedSet<Version> versionsInUse;
	private SortedSet<Version> versionsUnused;

	public APIRemoveLibraryVersionsResponse() {

	}
	
	@XmlAttribute(name="title")
	public String getLibraryTitle() {
		return title;
	}

	public void setLibraryTitle(String title) {
		this.title = title;
	}

	@XmlElementWrapper(name="removed")
	@XmlElement(name="version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsRemoved() {
		return versionsRemoved;
	}

	public void setVersionsRemoved(SortedSet<Version> versionsRemovedNullable) {
		this.versionsRemoved = versionsRemovedNullable;
	}

	@XmlElementWrapper(name="in-use")
	@XmlElement(name="version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsInUse() {
		return versionsInUse;
	}

	public void setVersionsInUse(SortedSet<Version> versionsInUse) {
		this.versionsInUse = versionsInUse;
	}
	
	@XmlElementWrapper(name="unused")
	@XmlElement(name="version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsUnused() {
		return versionsUnused;
	}
	
	public void setVersionsUnused(SortedSet<Version> versionsUnused) {
		this.versionsUnused = versionsUnused;
	}

	/**
	 * True as soon as one set is non-null and non-empty. For example, removed null, in-use empty
	 * and unused holding 1.0.0 gives true, while all three null or empty gives false.
	 */
	public boolean hasVersionInformation() {
		if (!hasContents(this.versionsUnused) && !hasContents(this.versionsInUse) && !hasContents(this.versionsRemoved)) {
			return false;
		}
		return true;
	}

	private boolean hasContents(SortedSet<Version> set) {
		if (set != null && !set.isEmpty()) {
			return true;
		}
		return false;
	}
}
