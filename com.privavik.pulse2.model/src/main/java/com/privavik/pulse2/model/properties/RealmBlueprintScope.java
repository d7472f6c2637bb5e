/*
 * A property scope keyed by a realm id as text, below the system scope; both constructors record
 * only a realm id, so every blueprint of one realm shares its values.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.RealmBlueprint;

/**
 * The scope of a realm's blueprints, below the system scope.
 */
public class RealmBlueprintScope extends PropertyScope {

	private final int realmID;

	/**
	 * The argument is unboxed, so a null realm id throws NullPointerException.
	 */
	public RealmBlueprintScope(Integer realmID) {
		this.realmID = realmID;
	}

	public RealmBlueprintScope(RealmBlueprint blueprint) {
		this(blueprint.getRealmID());
	}

	public int getRealmID() {
		return realmID;
	}

	@Override
	protected String getScopeID() {
		return String.valueOf(realmID);
	}

	@Override
	public PropertyScope getParentScope() {
		return new SystemOverrideScope();
	}
}
