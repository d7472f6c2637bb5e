package com.privavik.pulse.common.delivery.model.alert;

import javax.xml.bind.annotation.XmlType;

/**
 * The alert is a notice from the server itself.
 */
@XmlType(name = "system-notification")
public class SystemNotificationIdentifier extends AlertIdentifier {
}
