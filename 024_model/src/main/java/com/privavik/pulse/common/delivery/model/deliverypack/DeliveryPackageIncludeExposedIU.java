package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "delivery-package-include-exposed-i-u")
public class DeliveryPackageIncludeExposedIU {
}
