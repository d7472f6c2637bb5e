/*
 * Maps one license activation record to the ME_LICENSE_ACT table, which JPA names after the entity
 * since no table is given. It holds data only, with two timestamps and a failure code describing
 * the last outcomes. The String id has no generator, so it must be set before persisting.
 */
package com.privavik.pulse.server.delivery.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity(name = "ME_LICENSE_ACT")
public class LicenseActivation {
	/**
	 * Codes 1 to 6: 1 is success and 2 to 6 are failure kinds; lastFailureStatus is a plain int
	 * column and accepts values outside this set as given.
	 */
	public static final int STATUS_SUCCESS=1;
	public static final int STATUS_FAIL_SYS=2;
	public static final int STATUS_FAIL_CORRUPT=3;
	public static final int STATUS_FAIL_EXPIRED=4;
	public static final int STATUS_FAIL_COUNTERFEIT=5;
	public static final int STATUS_FAIL_OVER_USAGE=6;

	/**
	 * No generated value: callers assign the key, and two rows with the same id collide on the
	 * primary key.
	 */
	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "MAC_SIG")
	private String machineSignature;

	@Column(name = "PRODUCT_ID")
	private String productId;

	@Column(name = "ACT_COUNT")
	private int activationCount;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Column(name = "L_ACT_ON")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastActivatedOn;
	
	@Column(name = "L_LIC_KEY")
	private String lastLicenseKeyUsed;
	
	@Column(name = "IP_ADDRESS")
	private String ipAddress;
	
	@Column(name = "ACT_CODE") 
	private String activationCode;
	
	@Column(name = "L_FAIL_ON")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastFailedActivationOn;
	
	/**
	 * Zero, the int default, until set; none of the STATUS constants is zero.
	 */
	@Column(name = "L_FAIL_STS")
	private int lastFailureStatus;

	public Date getLastFailedActivationOn() {
		return lastFailedActivationOn;
	}

	public void setLastFailedActivationOn(Date lastFailedActivationOn) {
		this.lastFailedActivationOn = lastFailedActivationOn;
	}

	public int getLastFailureStatus() {
		return lastFailureStatus;
	}

	public void setLastFailureStatus(int lastFailureStatus) {
		this.lastFailureStatus = lastFailureStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMachineSignature() {
		return machineSignature;
	}

	public void setMachineSignature(String machineSignature) {
		this.machineSignature = machineSignature;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getActivationCount() {
		return activationCount;
	}

	public void setActivationCount(int activationCount) {
		this.activationCount = activationCount;
	}

	public Date getLastActivatedOn() {
		return lastActivatedOn;
	}

	public void setLastActivatedOn(Date lastActivatedOn) {
		this.lastActivatedOn = lastActivatedOn;
	}

	public String getLastLicenseKeyUsed() {
		return lastLicenseKeyUsed;
	}

	public void setLastLicenseKeyUsed(String lastLicenseKeyUsed) {
		this.lastLicenseKeyUsed = lastLicenseKeyUsed;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	
}
