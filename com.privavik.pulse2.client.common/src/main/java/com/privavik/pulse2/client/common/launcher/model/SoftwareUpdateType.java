/*
 * Kinds of change returned by SoftwareUpdate.getType.
 */
package com.privavik.pulse2.client.common.launcher.model;

public enum SoftwareUpdateType {

	REPLACE, ADD, DELETE
	
}
