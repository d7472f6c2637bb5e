package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DeliveryPackageRCPTargetPlatform {
	MAC_32_CARBON
}
