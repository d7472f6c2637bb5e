/*
 * A property scope keyed by one customized blueprint's id; its parent is the blueprint scope of
 * that blueprint's realm, so lookups fall back to realm values and then to system values.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.RealmCustomizedBlueprint;

/**
 * The scope of one RealmCustomizedBlueprint, below the scope of its realm.
 */
public class RealmCustomizedBlueprintScope extends PropertyScope {

	private final RealmCustomizedBlueprint blueprint;

	public RealmCustomizedBlueprintScope(RealmCustomizedBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	@Override
	protected String getScopeID() {
		return String.valueOf(blueprint.getId());
	}

	@Override
	public PropertyScope getParentScope() {
		return new RealmBlueprintScope(blueprint.getRealmID());
	}
}
