package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "client-action-disk-requirement")
public class ClientActionDiskRequirement {
}
