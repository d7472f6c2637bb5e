package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "server-runtime-web-mapping")
public class ServerRuntimeWebMapping {
}
