/*
 * Supplies property values for one blueprint as a scope in the property scope chain. The scope is
 * keyed by the blueprint's primary id, and its parent is a realm scope built from the blueprint's
 * realm id. Names and values come from the blueprint's merged properties requirement before the
 * inherited ones.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;

import java.util.Set;
import java.util.TreeSet;

/**
 * The scope of one blueprint: the properties its definition sets, below the scope of its realm.
 */
public class ClientBlueprintPropertyScope extends PropertyScope {

	private final ClientBlueprint blueprint;

	public ClientBlueprintPropertyScope(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	@Override
	protected String getScopeID() {
		return blueprint.getPrimaryID();
	}

	@Override
	public PropertyScope getParentScope() {
		return new RealmBlueprintScope(blueprint.getRealmID());
	}

	@Override
	public Object getValue(String name) {
		// When the blueprint has no properties requirement, or that requirement has no value for
		// the name, the inherited lookup answers.
		ClientBlueprintProperties properties = blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		String value = properties == null ? null : properties.getProperty(name);
		return value != null ? value : super.getValue(name);
	}

	@Override
	public Set<String> getNames() {
		Set<String> names = new TreeSet<String>(super.getNames());
		ClientBlueprintProperties properties = blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if (properties != null)
			names.addAll(properties.getProperties().keySet());
		return names;
	}
}
