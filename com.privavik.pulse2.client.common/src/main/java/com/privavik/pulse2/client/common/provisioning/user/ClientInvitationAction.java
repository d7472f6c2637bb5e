package com.privavik.pulse2.client.common.provisioning.user;

/**
 * What accepting an invitation does: install the shared blueprint anew, or replace one the user
 * has.
 */
public enum ClientInvitationAction {
	NEW_INSTALL, REPLACE
}
