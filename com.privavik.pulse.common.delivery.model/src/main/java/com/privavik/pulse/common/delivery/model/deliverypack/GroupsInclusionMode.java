/*
 * Selects whether the items of a set are included or excluded. JAXB writes the constant name as
 * the value.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum GroupsInclusionMode {
	INCLUDE_ITEMS_IN_SET, EXCLUDE_ITEMS_IN_SET
}
