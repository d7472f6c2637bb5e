package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "server-runtime-keystore")
public class ServerRuntimeKeystore {
}
