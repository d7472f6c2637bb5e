package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "console-notification-alert")
public class ConsoleNotificationAlert {
}
