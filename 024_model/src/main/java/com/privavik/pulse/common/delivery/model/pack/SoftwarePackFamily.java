package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "software-pack-family")
public class SoftwarePackFamily extends ImmutableModelObject {
}
