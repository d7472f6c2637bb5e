package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The system properties of a package or environmental policy.
 */
@XmlType(name = "delivery-package-properties")
public class DeliveryPackageProperties extends ModelObject {

	private SortedSet<DeliveryPackageProperty> properties;

	@XmlElement(name = "property")
	public SortedSet<DeliveryPackageProperty> getProperties() {
		return properties;
	}

	public void setProperties(SortedSet<DeliveryPackageProperty> properties) {
		this.properties = properties;
	}

	/**
	 * The properties of the given scope: for ALL those without os, else those for that os.
	 */
	public SortedSet<DeliveryPackageProperty> getRawProperties(OSScope scope) {
		SortedSet<DeliveryPackageProperty> result = new TreeSet<DeliveryPackageProperty>();
		if (properties != null) {
			for (DeliveryPackageProperty property : properties) {
				String os = property.getOs();
				if (scope == OSScope.ALL ? os == null || os.length() == 0 : scope.getOs().equals(os)) {
					result.add(property);
				}
			}
		}
		return result;
	}
}
