/*
 * Stores one group share as an int group id, which is also the requirement key, and an optional
 * display text. Both go through the group and displayed-as attributes.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/**
 * A group the blueprint is shared with.
 */
public class ClientBlueprintSharedWithGroup extends ClientBlueprintRequirement {

	static final String TYPE = "shared-group"; //$NON-NLS-1$

	private int groupID;
	private String displayedAs;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return String.valueOf(groupID);
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getDisplayedAs() {
		return displayedAs;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	@Override
	protected void read(Element element) {
		// A missing group attribute parses as an empty string and throws. displayed-as stays null
		// when absent, and attr then leaves it out on write.
		groupID = Integer.parseInt(element.getAttribute("group")); //$NON-NLS-1$
		displayedAs = attr(element, "displayed-as"); //$NON-NLS-1$
	}

	@Override
	protected void write(Element element) {
		attr(element, "group", groupID); //$NON-NLS-1$
		attr(element, "displayed-as", displayedAs); //$NON-NLS-1$
	}
}
