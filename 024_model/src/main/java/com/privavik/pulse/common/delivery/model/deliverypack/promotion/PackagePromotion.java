package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "package-promotion")
public class PackagePromotion extends ImmutableModelObject {
}
