/*
 * Names the two reasons a freelance requirement can be raised for.
 */
package com.privavik.pulse2.client.common.launcher.model;

public enum FreelanceRequiredReason {
    INVITE_OTHERS,
    LAUNCH_SHARED_PROFILE;
}
