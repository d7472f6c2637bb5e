/*
 * A plain JAXB bean for one missing artifact, whose three fields are read and written as XML
 * attributes through the annotated getters. It defines no ordering and no equals, so two
 * descriptors with the same values still count as different objects in sets or maps.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * An artifact that the sites of an imported library did not have, by classifier, id and version.
 */
@XmlType(name = "missing-artifact")
public class MissingArtifactDescriptor {

	private String id;
	private String classifier;
	private Version version;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "classifier")
	public String getClassifier() {
		return classifier;
	}

	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	/**
	 * The OSGi Version is turned into its attribute text, and back, by VersionXmlAdapter.
	 */
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}
