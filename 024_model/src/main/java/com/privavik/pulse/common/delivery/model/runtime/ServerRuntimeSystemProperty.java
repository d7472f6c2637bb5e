package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "server-runtime-system-property")
public class ServerRuntimeSystemProperty {
}
