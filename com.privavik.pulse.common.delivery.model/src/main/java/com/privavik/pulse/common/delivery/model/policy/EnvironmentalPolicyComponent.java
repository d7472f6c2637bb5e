package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A pack component added by an environmental policy: the component id and the id of the pack
 * version it belongs to. Ordered by id, then reference.
 */
@XmlType(name = "environmental-policy-component")
public class EnvironmentalPolicyComponent extends ModelObject implements Comparable<EnvironmentalPolicyComponent> {

	private String reference;
	private boolean forPackage;

	public EnvironmentalPolicyComponent() {
	}

	public EnvironmentalPolicyComponent(String id, String reference) {
		setId(id);
		this.reference = reference;
	}

	@XmlAttribute(name = "reference")
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * True for a copy made to show the component as part of one package rather than of the policy.
	 */
	@XmlTransient
	public boolean isForPackage() {
		return forPackage;
	}

	public void setForPackage(boolean forPackage) {
		this.forPackage = forPackage;
	}

	@Override
	public int compareTo(EnvironmentalPolicyComponent o) {
		int result = CompareUtil.nullSafeCompare(getId(), o.getId());
		return result != 0 ? result : CompareUtil.nullSafeCompare(reference, o.reference);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EnvironmentalPolicyComponent && compareTo((EnvironmentalPolicyComponent) obj) == 0;
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}
}
