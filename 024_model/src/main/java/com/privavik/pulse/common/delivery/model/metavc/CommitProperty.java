package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "commit-property")
public class CommitProperty {
}
