package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Who may get a delivery package: anyone, any authenticated user, the users of its groups, only
 * administrators, or as its principal decides.
 */
@XmlEnum
public enum DeliveryAuthenticationLevel {
	PUBLIC, AUTHENTICIATED, RESTRICTED, ADMINS_ONLY, INHERITED
}
