/*
 * Holds a key, a value and an optional os as three XML attributes, with an ordering that ignores
 * the value.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A system property set for a package's users; os limits it to one system. Ordered by key, then os.
 */
@XmlType(name = "delivery-package-property")
public class DeliveryPackageProperty extends ModelObject implements Comparable<DeliveryPackageProperty> {

	private String key;
	private String value;
	private String os;

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@Override
	public int compareTo(DeliveryPackageProperty o) {
		// The value is never compared. In a TreeSet, two properties with the same key and os
		// collide and only the first one added is kept, whatever their values. Key a with os null
		// and key a with os linux remain distinct.
		int result = CompareUtil.nullSafeCompare(key, o.key);
		return result != 0 ? result : CompareUtil.nullSafeCompare(os, o.os);
	}
}
