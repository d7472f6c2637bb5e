package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "delivery-package-workspace-tasks")
public class DeliveryPackageWorkspaceTasks {
}
