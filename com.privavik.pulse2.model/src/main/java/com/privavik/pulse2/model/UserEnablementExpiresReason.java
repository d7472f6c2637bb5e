/*
 * Four reasons an enablement can expire, from trial to other.
 */
package com.privavik.pulse2.model;

public enum UserEnablementExpiresReason {
	TRIAL, SUBSCRIPTION, CANCELLED, OTHER
}
