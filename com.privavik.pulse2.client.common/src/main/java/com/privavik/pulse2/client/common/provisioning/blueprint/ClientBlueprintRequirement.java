package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One requirement of a blueprint. Requirements of a kind are told apart by their key; within a
 * blueprint they sort by kind, then key. Each kind reads and writes itself as a requirement
 * element (see {@link ClientBlueprintSnapshot}).
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement>, Cloneable {

	/**
	 * @return the type attribute of this kind's element
	 */
	protected abstract String getType();

	/**
	 * @return what tells this requirement from others of its kind
	 */
	protected abstract String getKey();

	protected abstract void read(Element element);

	protected abstract void write(Element element);

	/**
	 * @return this requirement with a narrower one of the same key applied over it; by default
	 *         the narrower one wins
	 */
	protected ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement narrower) {
		return narrower;
	}

	/**
	 * @return whether everything that identifies the requirement is set
	 */
	protected boolean isComplete() {
		return true;
	}

	/**
	 * @return whether the other requirement is of the same kind and key
	 */
	public boolean equivalent(ClientBlueprintRequirement other) {
		return other != null && other.getClass() == getClass() && getKey().equals(other.getKey());
	}

	public int compareTo(ClientBlueprintRequirement other) {
		int c = getType().compareTo(other.getType());
		return c != 0 ? c : getKey().compareTo(other.getKey());
	}

	Element toElement(Document document, ClientBlueprintRequirementScope scope) {
		Element element = document.createElement("requirement"); //$NON-NLS-1$
		element.setAttribute("scope", scope.name()); //$NON-NLS-1$
		element.setAttribute("type", getType()); //$NON-NLS-1$
		write(element);
		return element;
	}

	static ClientBlueprintRequirement fromElement(Element element) {
		String type = element.getAttribute("type"); //$NON-NLS-1$
		ClientBlueprintRequirement requirement;
		switch (type) {
		case ClientBlueprintRequiredSoftware.TYPE: requirement = new ClientBlueprintRequiredSoftware(); break;
		case ClientBlueprintRequiredCapability.TYPE: requirement = new ClientBlueprintRequiredCapability(); break;
		case ClientBlueprintUpdateSite.TYPE: requirement = new ClientBlueprintUpdateSite(); break;
		case ClientBlueprintRelatedSoftware.TYPE: requirement = new ClientBlueprintRelatedSoftware(); break;
		case ClientBlueprintProperties.TYPE: requirement = new ClientBlueprintProperties(); break;
		case ClientBlueprintEnablements.TYPE: requirement = new ClientBlueprintEnablements(); break;
		case ClientBlueprintBranding.TYPE: requirement = new ClientBlueprintBranding(); break;
		case ClientBlueprintTouchpointData.TYPE: requirement = new ClientBlueprintTouchpointData(); break;
		case ClientBlueprintRequiredPulseVersion.TYPE: requirement = new ClientBlueprintRequiredPulseVersion(); break;
		case ClientBlueprintSharedWithGroup.TYPE: requirement = new ClientBlueprintSharedWithGroup(); break;
		case ClientBlueprintSharedWithMember.TYPE: requirement = new ClientBlueprintSharedWithMember(); break;
		default: throw new IllegalArgumentException("Unknown requirement type " + type); //$NON-NLS-1$
		}
		requirement.read(element);
		return requirement;
	}

	@Override
	protected ClientBlueprintRequirement clone() {
		try {
			return (ClientBlueprintRequirement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	static String attr(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	static void attr(Element element, String name, Object value) {
		if (value != null)
			element.setAttribute(name, value.toString());
	}

	@Override
	public String toString() {
		return getType() + ':' + getKey();
	}
}
