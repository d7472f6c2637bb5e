/*
 * Lists the user enablements a blueprint needs, stored as one comma-separated attribute. Merging
 * takes the union of the wider and narrower sets, so a need added at any scope stays needed.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.UserEnablementType;

import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The enablements a user needs to use a blueprint. Merged over scopes, all are needed.
 */
public class ClientBlueprintEnablements extends ClientBlueprintRequirement {

	static final String TYPE = "enablements"; //$NON-NLS-1$

	/**
	 * An EnumSet, so iteration and the written attribute follow the enum's declaration order, not
	 * the order values were added.
	 */
	private Set<UserEnablementType> requiredEnablements = EnumSet.noneOf(UserEnablementType.class);

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return TYPE;
	}

	public Set<UserEnablementType> getRequiredEnablements() {
		return requiredEnablements;
	}

	@Override
	protected ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement narrower) {
		ClientBlueprintEnablements merged = (ClientBlueprintEnablements) clone();
		// The copy keeps this instance's set unchanged while the narrower set is added into the
		// merged one.
		merged.requiredEnablements = EnumSet.copyOf(requiredEnablements);
		merged.requiredEnablements.addAll(((ClientBlueprintEnablements) narrower).requiredEnablements);
		return merged;
	}

	@Override
	protected void read(Element element) {
		// Example: the text " X , ,Y" splits into " X ", " " and "Y". The blank part is skipped
		// and the rest are trimmed before valueOf, which throws IllegalArgumentException for a
		// name that is not a constant.
		for (String value : element.getAttribute("required").split(",")) //$NON-NLS-1$ //$NON-NLS-2$
			if (value.trim().length() > 0)
				requiredEnablements.add(UserEnablementType.valueOf(value.trim()));
	}

	@Override
	protected void write(Element element) {
		StringBuilder sb = new StringBuilder();
		for (UserEnablementType type : requiredEnablements)
			sb.append(sb.length() > 0 ? "," : "").append(type.name()); //$NON-NLS-1$ //$NON-NLS-2$
		element.setAttribute("required", sb.toString()); //$NON-NLS-1$
	}
}
