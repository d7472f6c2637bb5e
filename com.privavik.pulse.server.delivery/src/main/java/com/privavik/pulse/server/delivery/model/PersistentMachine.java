/*
 * Persists one client machine in INST_MACHINE with its system id, addresses, host and user. The
 * int id comes from the INST_MACHINE_VAL row of ID_GEN. Every other column is not null and has a
 * declared length.
 */
package com.privavik.pulse.server.delivery.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.TableGenerator;

import org.eclipse.persistence.annotations.Index;

@Entity(name = "INST_MACHINE")
public class PersistentMachine implements Serializable {

	private static final long serialVersionUID = 2029656936362980041L;

	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "INST_MACHINE")
	@TableGenerator(name = "INST_MACHINE", table = "ID_GEN", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "INST_MACHINE_VAL")
	private int id;

	/**
	 * Unique index IM_SYSID allows at most one row per system id, and values longer than 20
	 * characters do not fit the column.
	 */
	@Column(name = "SYSTEM_ID", length = 20, nullable = false)
	@Index(name="IM_SYSID", unique=true)
	private String systemID;

	/**
	 * 50 characters fits any textual IPv4 or IPv6 address, whose longest form is 45.
	 */
	@Column(name = "EXTERNAL_IP", length = 50, nullable = false)
	private String externalIPAddress;

	@Column(name = "CLIENT_IP", length = 50, nullable = false)
	private String clientIPAddress;

	/**
	 * Host and user columns allow up to 100 characters each.
	 */
	@Column(name = "CLIENT_HOST", length = 100, nullable = false)
	private String host;

	@Column(name = "CLIENT_USER", length = 100, nullable = false)
	private String clientUser;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

	public String getExternalIPAddress() {
		return externalIPAddress;
	}

	public void setExternalIPAddress(String externalIPAddress) {
		this.externalIPAddress = externalIPAddress;
	}

	public String getClientIPAddress() {
		return clientIPAddress;
	}

	public void setClientIPAddress(String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getClientUser() {
		return clientUser;
	}

	public void setClientUser(String clientUser) {
		this.clientUser = clientUser;
	}

}
