/*
 * Eight task kinds, including UNKNOWN, written to XML by their constant names.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DeliveryPackageWorkspaceTaskType {
	UNKNOWN, ADD_TASK, CLASS, PREFERENCES, PROJECT_SET, ARBITRARY_FILE, GIT_PROJECTS, TARGET_PLATFORM
}
