package com.privavik.pulse.common.delivery.model.available.installers;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "available-installers-description")
public class AvailableInstallersDescription {
}
