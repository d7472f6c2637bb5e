package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The operating systems a setting applies to.
 */
@XmlEnum
public enum OSScope {
	ALL, WINDOWS, MAC, LINUX
}
