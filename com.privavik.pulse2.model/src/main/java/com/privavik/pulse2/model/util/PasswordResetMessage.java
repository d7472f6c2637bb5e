package com.privavik.pulse2.model.util;

/**
 * Outcome of a password reset request, as the server names it.
 */
public enum PasswordResetMessage {
	SUCCESS, UNKNOWN_USER, ERROR
}
