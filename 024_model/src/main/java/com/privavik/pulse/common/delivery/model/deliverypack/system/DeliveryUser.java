package com.privavik.pulse.common.delivery.model.deliverypack.system;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "delivery-user")
public class DeliveryUser {
}
