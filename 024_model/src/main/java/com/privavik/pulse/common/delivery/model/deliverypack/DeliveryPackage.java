package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "delivery-package")
public class DeliveryPackage extends VersionedModelObject {
}
