package com.privavik.pulse2.client.common.provisioning.user;

public enum ClientInvitationAction {
}
