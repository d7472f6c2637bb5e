package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.RealmMemberBlueprint;

/**
 * The scope of one RealmMemberBlueprint, below the scope of its realm.
 */
public class RealmMemberBlueprintScope extends PropertyScope {

	private final RealmMemberBlueprint blueprint;

	public RealmMemberBlueprintScope(RealmMemberBlueprint blueprint) {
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
