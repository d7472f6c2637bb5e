package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "delivery-package-pack-requirements")
public class DeliveryPackagePackRequirements {
}
