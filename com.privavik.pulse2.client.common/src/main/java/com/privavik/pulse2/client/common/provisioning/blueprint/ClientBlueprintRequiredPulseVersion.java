package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * The versions of the client a blueprint works with. Merged over scopes, the ranges intersect;
 * ranges without a common version merge to a null range.
 */
public class ClientBlueprintRequiredPulseVersion extends ClientBlueprintRequirement {

	static final String TYPE = "pulse-version"; //$NON-NLS-1$

	private VersionRange omniRange = VersionRange.emptyRange;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return TYPE;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	@Override
	protected ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement narrower) {
		ClientBlueprintRequiredPulseVersion merged = (ClientBlueprintRequiredPulseVersion) clone();
		VersionRange other = ((ClientBlueprintRequiredPulseVersion) narrower).omniRange;
		merged.omniRange = omniRange == null || other == null ? null : omniRange.intersect(other);
		return merged;
	}

	@Override
	protected void read(Element element) {
		omniRange = VersionRange.create(element.getAttribute("range")); //$NON-NLS-1$
	}

	@Override
	protected void write(Element element) {
		attr(element, "range", omniRange); //$NON-NLS-1$
	}
}
