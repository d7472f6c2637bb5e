/*
 * Holds up to three policy ids: access, security and environmental. Each is a separate XML element
 * that JAXB omits when null. Equality and hashing compare the values of all three ids.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The policies a package uses, by policy id; null means the default policy.
 */
@XmlType(name = "delivery-package-policies")
public class DeliveryPackagePolicies extends ModelObject {

	private IDValue accessPolicy;
	private IDValue securityPolicy;
	private IDValue environmentalPolicy;

	@XmlElement(name = "access-policy")
	public IDValue getAccessPolicy() {
		return accessPolicy;
	}

	public void setAccessPolicy(IDValue accessPolicy) {
		this.accessPolicy = accessPolicy;
	}

	@XmlElement(name = "security-policy")
	public IDValue getSecurityPolicy() {
		return securityPolicy;
	}

	public void setSecurityPolicy(IDValue securityPolicy) {
		this.securityPolicy = securityPolicy;
	}

	@XmlElement(name = "environmental-policy")
	public IDValue getEnvironmentalPolicy() {
		return environmentalPolicy;
	}

	public void setEnvironmentalPolicy(IDValue environmentalPolicy) {
		this.environmentalPolicy = environmentalPolicy;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so this also rejects a null argument before the cast.
		if (!(obj instanceof DeliveryPackagePolicies))
			return false;
		DeliveryPackagePolicies other = (DeliveryPackagePolicies) obj;
		// All three ids must match under CompareUtil.equalsWithNull. Only these fields count, so
		// objects that differ in other inherited state can still be equal.
		return CompareUtil.equalsWithNull(accessPolicy, other.accessPolicy) && CompareUtil.equalsWithNull(securityPolicy, other.securityPolicy)
				&& CompareUtil.equalsWithNull(environmentalPolicy, other.environmentalPolicy);
	}

	@Override
	public int hashCode() {
		// Objects.hash over the same three fields gives equal objects equal hashes.
		return Objects.hash(accessPolicy, securityPolicy, environmentalPolicy);
	}
}
