package com.privavik.pulse.server.delivery.model;

import java.io.Serializable;

/**
 * Composite key of PersistentTickEntity: the tick and the entity it is bound to.
 */
public class PersistentTickEntityPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private long tickID;

	private int entityID;

	public PersistentTickEntityPK() {
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PersistentTickEntityPK))
			return false;
		PersistentTickEntityPK other = (PersistentTickEntityPK) obj;
		return tickID == other.tickID && entityID == other.entityID;
	}

	@Override
	public int hashCode() {
		return (int) (tickID ^ (tickID >>> 32)) * 31 + entityID;
	}
}
