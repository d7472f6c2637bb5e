package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * The definition of a blueprint: its ids, version, target environment and requirements by scope.
 */
public interface IClientBlueprintMeta {

	String getPrimaryID();

	int getRealmID();

	int getUserID();

	/**
	 * @return the id of the catalog entry the blueprint was made from, or null
	 */
	String getCatalogUID();

	Version getOmniVersion();

	/**
	 * @return the target environment ("os.ws.arch") chosen for the blueprint, or null
	 */
	String getTargetEnvironment();

	/**
	 * @return the requirements defined at one scope
	 */
	SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope);

	/**
	 * @param includeDynamic whether requirements of the DYNAMIC scope take part
	 * @return one requirement per kind and key, the narrowest scope's merged over the wider ones
	 */
	SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeDynamic);

	/**
	 * @return the merged requirement of a kind of which a blueprint has one, or null
	 */
	<T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> kind);

	/**
	 * @return the merged branding; never null
	 */
	ClientBlueprintBranding getBranding();

	/**
	 * Sets the title the user gives this blueprint, at the PERSONAL scope.
	 */
	void setPersonalTitle(String title);
}
