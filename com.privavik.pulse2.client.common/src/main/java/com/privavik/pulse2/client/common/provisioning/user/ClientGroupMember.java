/*
 * Holds one member id; equality is by object identity, as no equals is defined.
 */
package com.privavik.pulse2.client.common.provisioning.user;

public class ClientGroupMember {

	private final int memberId;

	public ClientGroupMember(int memberId) {
		this.memberId = memberId;
	}

	public int getMemberId() {
		return memberId;
	}
}
