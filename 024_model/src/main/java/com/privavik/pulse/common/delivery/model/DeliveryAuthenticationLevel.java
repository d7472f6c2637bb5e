package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Who may get a delivery package: anyone, only authenticated users, or as its principal decides.
 */
@XmlEnum
public enum DeliveryAuthenticationLevel {
	PUBLIC, RESTRICTED, INHERITED
}
