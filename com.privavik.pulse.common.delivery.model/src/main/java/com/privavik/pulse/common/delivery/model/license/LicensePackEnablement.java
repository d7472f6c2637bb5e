package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlType;

/**
 * The licence enables the packages of the software pack whose id this enablement carries.
 */
@XmlType(name = "license-pack-enablement")
public class LicensePackEnablement extends LicenseEnablement {
}
