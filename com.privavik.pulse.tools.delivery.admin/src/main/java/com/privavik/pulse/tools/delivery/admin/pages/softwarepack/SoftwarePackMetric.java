/*
 * Two metric kinds, users and licenses, with no behaviour of their own.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

public enum SoftwarePackMetric {
	USERS, LICENSES;
}
