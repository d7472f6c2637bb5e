package com.privavik.pulse2.model;

/**
 * A blueprint as the server keeps it: a realm's, a customized one, or a member's own.
 */
public interface IRealmBlueprint {

	int getId();

	int getRealmID();
}
