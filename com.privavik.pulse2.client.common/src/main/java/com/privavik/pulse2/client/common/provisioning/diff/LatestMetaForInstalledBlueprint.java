/*
 * Wraps an installed blueprint definition so that identity data (primary id, realm, user, catalog
 * id, version, target environment) comes from the current blueprint. Requirements, branding and
 * the personal title go to the installed definition. Requirement sets are filtered by each
 * requirement's toString, which is type:key, against the excluded set. The filter applies to
 * per-scope and merged sets but not to getMergedRequirement or getBranding.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * The installed definition of a blueprint, seen with the blueprint's current ids, version and
 * target. Requirements whose keys are listed as excluded are left out.
 */
public class LatestMetaForInstalledBlueprint implements IClientBlueprintMeta {

	private final IClientBlueprintMeta installed;
	private final ClientBlueprint blueprint;
	/**
	 * Holds type:key strings, such as software:42, compared with
	 * ClientBlueprintRequirement.toString.
	 */
	private final Set<String> excluded;

	public LatestMetaForInstalledBlueprint(IClientBlueprintMeta installed, ClientBlueprint blueprint, Set<String> excluded) {
		this.installed = installed;
		this.blueprint = blueprint;
		this.excluded = excluded;
	}

	private SortedSet<ClientBlueprintRequirement> filter(SortedSet<ClientBlueprintRequirement> requirements) {
		// A new TreeSet leaves the installed set unchanged and keeps the kind-then-key order of
		// compareTo.
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : requirements)
			if (!excluded.contains(requirement.toString()))
				result.add(requirement);
		return result;
	}

	public String getPrimaryID() {
		return blueprint.getPrimaryID();
	}

	public int getRealmID() {
		return blueprint.getRealmID();
	}

	public int getUserID() {
		return blueprint.getUserID();
	}

	public String getCatalogUID() {
		return blueprint.getCatalogUID();
	}

	public Version getOmniVersion() {
		return blueprint.getOmniVersion();
	}

	public String getTargetEnvironment() {
		return blueprint.getTargetEnvironment();
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return filter(installed.getRequirementsByScope(scope));
	}

	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeDynamic) {
		return filter(installed.getMergedRequirements(includeDynamic));
	}

	public <T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> kind) {
		// Not filtered, so a requirement of an excluded kind and key is still returned here.
		return installed.getMergedRequirement(kind);
	}

	public ClientBlueprintBranding getBranding() {
		return installed.getBranding();
	}

	public void setPersonalTitle(String title) {
		// Writes to the installed definition, not to the current blueprint.
		installed.setPersonalTitle(title);
	}
}
