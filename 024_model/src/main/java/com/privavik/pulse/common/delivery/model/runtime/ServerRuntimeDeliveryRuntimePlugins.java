package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "server-runtime-delivery-runtime-plugins")
public class ServerRuntimeDeliveryRuntimePlugins {
}
