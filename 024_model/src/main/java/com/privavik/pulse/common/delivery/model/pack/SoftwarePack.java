package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "software-pack")
public class SoftwarePack extends ImmutableModelObject {
}
