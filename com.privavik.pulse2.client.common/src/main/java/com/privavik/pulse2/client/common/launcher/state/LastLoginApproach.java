package com.privavik.pulse2.client.common.launcher.state;

/**
 * How the user last logged in.
 * 
 */
public enum LastLoginApproach {
	NEVER, ANONYMOUS, REGISTERED, EXTERNAL_AUTH, BRANDED_RELOGIN, LOGIN_ONLY, INVITE_LOGIN, INVITE_REGISTER;
}
