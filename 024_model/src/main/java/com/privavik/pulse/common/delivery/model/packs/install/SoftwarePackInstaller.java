package com.privavik.pulse.common.delivery.model.packs.install;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "software-pack-installer")
public class SoftwarePackInstaller {
}
