/*
 * Two notification scopes, written to XML by their constant names.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DeliveryPackageNotificationScope {
	INSTALL, WORKSPACE
}
