/*
 * Two report kinds: a resolve failure, or anything else.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

public enum ErrorReportType {
	RESOLVEFAILED, OTHER
}
