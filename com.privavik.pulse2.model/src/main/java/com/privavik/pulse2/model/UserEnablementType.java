/*
 * The kinds of user enablement; FREELANCE is the only one.
 */
package com.privavik.pulse2.model;

public enum UserEnablementType {
	FREELANCE
}
