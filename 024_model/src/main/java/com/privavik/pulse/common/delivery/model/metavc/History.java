package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "history")
public class History {
}
