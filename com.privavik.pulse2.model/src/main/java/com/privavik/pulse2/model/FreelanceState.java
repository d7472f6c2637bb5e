/*
 * Four named freelance states: none, active, expired and private label.
 */
package com.privavik.pulse2.model;

public enum FreelanceState {
	NONE, ACTIVE, EXPIRED, PRIVATELABEL
}
