/*
 * Two kinds of software pack, bound as XML enum values.
 */
package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum SoftwarePackKind {
	MY_SOFTWARE, EXTRA_SOFTWARE
}
