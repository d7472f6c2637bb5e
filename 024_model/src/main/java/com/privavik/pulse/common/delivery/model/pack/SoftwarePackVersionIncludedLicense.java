package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "software-pack-version-included-license")
public class SoftwarePackVersionIncludedLicense {
}
