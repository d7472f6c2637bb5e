package com.privavik.pulse.server.delivery.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

import org.eclipse.persistence.annotations.Index;

/**
 * binding between ticks and entities
 * 
 *
 */
@Entity(name = "TICK_ENT")
@IdClass(PersistentTickEntityPK.class)
public class PersistentTickEntity implements Serializable {
	
	private static final long serialVersionUID = 1991130556542063982L;

	/**
	 * Together with entityID this forms the composite key. JPA requires the field names and types
	 * to match those in PersistentTickEntityPK. The index is on the tick ID alone.
	 */
	@Id
	@Column(name = "METRIC_TICK_ID", nullable = false)
	@Index
	private long tickID;
	
	@Id
	@Column(name = "METRIC_ENT_ID", nullable = false)
	private int entityID;

	/**
	 * @return the tickID
	 */
	public long getTickID() {
		return tickID;
	}

	/**
	 * @param tickID the tickID to set
	 */
	public void setTickID(long tickID) {
		this.tickID = tickID;
	}

	/**
	 * @return the entityID
	 */
	public int getEntityID() {
		return entityID;
	}

	/**
	 * @param entityID the entityID to set
	 */
	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}
	
}
