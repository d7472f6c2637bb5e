package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "package-promotion-artifact")
public class PackagePromotionArtifact {
}
