package com.privavik.pulse.common.delivery.model.alert;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Tells what an alert is about.
 */
@XmlTransient
public abstract class AlertIdentifier {
}
