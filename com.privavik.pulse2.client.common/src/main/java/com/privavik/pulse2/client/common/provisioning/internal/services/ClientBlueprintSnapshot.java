/*
 * Holds one read of a blueprint definition: its ids, version, target, catalog, a sorted
 * requirement set for each requirement scope, and the time it was read. Snapshots are built from a
 * blueprint element, from local base requirements, or as a copy, and toElement writes the same
 * element form back. getMergedRequirements folds the scopes into one set, which
 * getMergedRequirement and getBranding search.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.RequirementXML;

import java.util.EnumMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A blueprint definition as read at one time. Its element is
 * {@code <blueprint id realm user version target>} with one {@code <requirement scope type ...>}
 * child per requirement.
 */
public class ClientBlueprintSnapshot implements IClientBlueprintMeta {

	private String primaryID;
	/**
	 * Stays -1 when no realm is given; toElement still writes it, and reading it back gives -1
	 * again.
	 */
	private int realmID = -1;
	private int userID = -1;
	private Version omniVersion = Version.emptyVersion;
	private String targetEnvironment;
	private String catalogUID;
	private final long timestamp;
	/**
	 * Every constructor fills one set for each scope, so a lookup by scope never finds a missing
	 * entry; the EnumMap iterates scopes in declaration order.
	 */
	protected final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(ClientBlueprintRequirementScope.class);

	public ClientBlueprintSnapshot(Element element, long timestamp) {
		this.timestamp = timestamp;
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>());
		primaryID = element.getAttribute("id"); //$NON-NLS-1$
		// A non-numeric realm or user makes Integer.parseInt throw NumberFormatException.
		if (element.hasAttribute("realm")) //$NON-NLS-1$
			realmID = Integer.parseInt(element.getAttribute("realm")); //$NON-NLS-1$
		if (element.hasAttribute("user")) //$NON-NLS-1$
			userID = Integer.parseInt(element.getAttribute("user")); //$NON-NLS-1$
		if (element.hasAttribute("version")) //$NON-NLS-1$
			omniVersion = Version.parseVersion(element.getAttribute("version")); //$NON-NLS-1$
		if (element.hasAttribute("target")) //$NON-NLS-1$
			targetEnvironment = element.getAttribute("target"); //$NON-NLS-1$
		if (element.hasAttribute("catalog")) //$NON-NLS-1$
			catalogUID = element.getAttribute("catalog"); //$NON-NLS-1$
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only direct child elements named requirement are read; text and other nodes are
			// skipped.
			if (node instanceof Element && "requirement".equals(node.getNodeName())) { //$NON-NLS-1$
				Element e = (Element) node;
				// A scope attribute that names no scope makes valueOf throw
				// IllegalArgumentException; within a scope the TreeSet keeps requirements in their
				// sort order.
				requirements.get(ClientBlueprintRequirementScope.valueOf(e.getAttribute("scope"))).add(RequirementXML.read(e)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A definition made on this client, with the given requirements at the BASE scope.
	 */
	public ClientBlueprintSnapshot(String primaryID, SortedSet<ClientBlueprintRequirement> baseRequirements) {
		// Local definitions take the current time and keep realm and user at -1.
		this.timestamp = System.currentTimeMillis();
		this.primaryID = primaryID;
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>());
		requirements.get(ClientBlueprintRequirementScope.BASE).addAll(baseRequirements);
	}

	/**
	 * A copy whose requirement sets can be changed without touching the original.
	 */
	public ClientBlueprintSnapshot(ClientBlueprintSnapshot other) {
		this.timestamp = other.timestamp;
		this.primaryID = other.primaryID;
		this.realmID = other.realmID;
		this.userID = other.userID;
		this.omniVersion = other.omniVersion;
		this.targetEnvironment = other.targetEnvironment;
		this.catalogUID = other.catalogUID;
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>(other.requirements.get(scope)));
	}

	public Element toElement(Document document) {
		Element element = document.createElement("blueprint"); //$NON-NLS-1$
		element.setAttribute("id", primaryID); //$NON-NLS-1$
		// The id, realm, user and version are always written; target and catalog are written only
		// when set.
		element.setAttribute("realm", String.valueOf(realmID)); //$NON-NLS-1$
		element.setAttribute("user", String.valueOf(userID)); //$NON-NLS-1$
		element.setAttribute("version", omniVersion.toString()); //$NON-NLS-1$
		if (targetEnvironment != null)
			element.setAttribute("target", targetEnvironment); //$NON-NLS-1$
		if (catalogUID != null)
			element.setAttribute("catalog", catalogUID); //$NON-NLS-1$
		// Requirements come out scope by scope in declaration order, each tagged with its scope.
		for (Map.Entry<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> entry : requirements.entrySet())
			for (ClientBlueprintRequirement requirement : entry.getValue())
				element.appendChild(RequirementXML.write(requirement, document, entry.getKey()));
		return element;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public int getRealmID() {
		return realmID;
	}

	public int getUserID() {
		return userID;
	}

	public void setRealmID(int realmID) {
		this.realmID = realmID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getCatalogUID() {
		return catalogUID;
	}

	public void setCatalogUID(String catalogUID) {
		this.catalogUID = catalogUID;
	}

	public Version getOmniVersion() {
		return omniVersion;
	}

	public String getTargetEnvironment() {
		return targetEnvironment;
	}

	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return requirements.get(scope);
	}

	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeDynamic) {
		Map<String, ClientBlueprintRequirement> merged = new TreeMap<String, ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			// DYNAMIC requirements count only when includeDynamic is true.
			if (scope == ClientBlueprintRequirementScope.DYNAMIC && !includeDynamic)
				continue;
			for (ClientBlueprintRequirement requirement : requirements.get(scope)) {
				// Requirements with the same toString text count as one requirement: the first
				// scope's copy is merged with each later one. For example, a BASE requirement and
				// a PERSONAL one that print the same text become merge(base, personal).
				String key = requirement.toString();
				ClientBlueprintRequirement wider = merged.get(key);
				merged.put(key, wider == null ? requirement : RequirementXML.merge(wider, requirement));
			}
		}
		// The result is a fresh set; changing it leaves the scopes untouched.
		return new TreeSet<ClientBlueprintRequirement>(merged.values());
	}

	public <T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> kind) {
		// Searches the merged set including DYNAMIC and returns the first requirement of the kind
		// in sort order, or null if there is none.
		for (ClientBlueprintRequirement requirement : getMergedRequirements(true))
			if (kind.isInstance(requirement))
				return kind.cast(requirement);
		return null;
	}

	public ClientBlueprintBranding getBranding() {
		ClientBlueprintBranding branding = getMergedRequirement(ClientBlueprintBranding.class);
		// Never null: without a branding requirement an empty one is returned, and it is not
		// stored.
		return branding != null ? branding : new ClientBlueprintBranding();
	}

	public void setPersonalTitle(String title) {
		SortedSet<ClientBlueprintRequirement> personal = requirements.get(ClientBlueprintRequirementScope.PERSONAL);
		ClientBlueprintBranding branding = null;
		// If PERSONAL holds more than one branding, the last in sort order gets the title.
		for (ClientBlueprintRequirement requirement : personal)
			if (requirement instanceof ClientBlueprintBranding)
				branding = (ClientBlueprintBranding) requirement;
		if (branding == null) {
			branding = new ClientBlueprintBranding();
			personal.add(branding);
		}
		branding.setTitle(title);
	}
}
