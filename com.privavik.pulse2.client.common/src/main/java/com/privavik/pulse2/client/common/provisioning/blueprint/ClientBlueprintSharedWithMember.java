/*
 * Stores one member share as an int member id, which is also the requirement key, and an optional
 * display text. Both go through the member and displayed-as attributes.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/**
 * A member the blueprint is shared with.
 */
public class ClientBlueprintSharedWithMember extends ClientBlueprintRequirement {

	static final String TYPE = "shared-member"; //$NON-NLS-1$

	private int memberID;
	private String displayedAs;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return String.valueOf(memberID);
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	public String getDisplayedAs() {
		return displayedAs;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	@Override
	protected void read(Element element) {
		// A missing member attribute parses as an empty string and throws. displayed-as stays null
		// when absent, and attr then leaves it out on write.
		memberID = Integer.parseInt(element.getAttribute("member")); //$NON-NLS-1$
		displayedAs = attr(element, "displayed-as"); //$NON-NLS-1$
	}

	@Override
	protected void write(Element element) {
		attr(element, "member", memberID); //$NON-NLS-1$
		attr(element, "displayed-as", displayedAs); //$NON-NLS-1$
	}
}
