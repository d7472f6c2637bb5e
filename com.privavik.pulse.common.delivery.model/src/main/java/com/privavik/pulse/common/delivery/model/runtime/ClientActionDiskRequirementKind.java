/*
 * Names the admin actions that a disk requirement can be attached to.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ClientActionDiskRequirementKind {
	COMMIT, PROMOTE, GET_PACKS, TPL_IMPORT
}
