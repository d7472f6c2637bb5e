package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "local-update-site")
public class LocalUpdateSite {
}
