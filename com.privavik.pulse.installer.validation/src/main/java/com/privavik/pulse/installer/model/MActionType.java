/*
 * The two kinds of action in the model: jump or branch.
 */
package com.privavik.pulse.installer.model;

public enum MActionType {
	JUMP, BRANCH
}
