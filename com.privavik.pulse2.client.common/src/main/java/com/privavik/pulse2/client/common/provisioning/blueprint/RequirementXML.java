/*
 * Public static forwarders to the package-private read, write and merge of
 * ClientBlueprintRequirement, for use outside this package. The class holds no state and cannot be
 * instantiated.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads, writes and merges requirements for the snapshots of the services package.
 */
public final class RequirementXML {

	private RequirementXML() {
	}

	public static ClientBlueprintRequirement read(Element element) {
		return ClientBlueprintRequirement.fromElement(element);
	}

	public static Element write(ClientBlueprintRequirement requirement, Document document, ClientBlueprintRequirementScope scope) {
		return requirement.toElement(document, scope);
	}

	public static ClientBlueprintRequirement merge(ClientBlueprintRequirement wider, ClientBlueprintRequirement narrower) {
		// Argument order matters: with the default mergeWith, the narrower requirement comes back
		// unchanged.
		return wider.mergeWith(narrower);
	}
}
