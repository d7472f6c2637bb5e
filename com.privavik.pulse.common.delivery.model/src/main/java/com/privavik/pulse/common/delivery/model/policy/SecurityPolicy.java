/*
 * Holds a security-policy XML root. It has title and update-frequency attributes and FlagValue
 * elements that turn single permissions or behaviours on by being present. Three nested types hold
 * the choices for adding software from sites, handling updates and handling expiry. The has
 * methods test presence with null checks, except hasAdvancedUpdatesDialog, which is true when its
 * hide flag is absent. The class only stores the values and does not make them agree.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What users of a package may do and how it stays current: update sites, update handling and
 * frequency, expiry, dropins, support requests.
 */
@XmlRootElement(name = "security-policy")
public class SecurityPolicy extends VersionedModelObject {

	/**
	 * An attribute, as is updateFrequency; all other settings are elements.
	 */
	private String title;
	/**
	 * Null when the element is absent; when it is present, SecurityPolicyEndUserFromSite tells
	 * which of none, allow-all or listed sites applies.
	 */
	private SecurityPolicyEndUserFromSite endUserFromSite;
	private FlagValue endUserFromNonSecure;
	private FlagValue endUserFromDropins;
	private FlagValue endUserChangeBaseLineup;
	private SecurityPolicyOnUpdate onUpdate;
	private SecurityPolicyOnExpiration onExpiration;
	/**
	 * JAXB writes this as the enum constant name, for example DAILY. There is no has method, so
	 * null means the attribute was absent.
	 */
	private UpdateFrequency updateFrequency;
	private FlagValue forceUpToDate;
	private FlagValue forceRestart;
	private FlagValue support;
	private FlagValue hideAdvancedUpdatesDialog;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "end-user-from-site")
	public SecurityPolicyEndUserFromSite getEndUserFromSite() {
		return endUserFromSite;
	}

	public void setEndUserFromSite(SecurityPolicyEndUserFromSite endUserFromSite) {
		this.endUserFromSite = endUserFromSite;
	}

	public boolean hasEndUserFromSite() {
		return endUserFromSite != null;
	}

	@XmlElement(name = "end-user-from-non-secure")
	public FlagValue getEndUserFromNonSecure() {
		return endUserFromNonSecure;
	}

	public void setEndUserFromNonSecure(FlagValue endUserFromNonSecure) {
		this.endUserFromNonSecure = endUserFromNonSecure;
	}

	/**
	 * Tests endUserFromNonSecure despite the shorter name; true only when that element is present.
	 */
	public boolean hasFromNonSecure() {
		return endUserFromNonSecure != null;
	}

	@XmlElement(name = "end-user-from-dropins")
	public FlagValue getEndUserFromDropins() {
		return endUserFromDropins;
	}

	public void setEndUserFromDropins(FlagValue endUserFromDropins) {
		this.endUserFromDropins = endUserFromDropins;
	}

	public boolean hasEndUserFromDropins() {
		return endUserFromDropins != null;
	}

	@XmlElement(name = "end-user-change-base-lineup")
	public FlagValue getEndUserChangeBaseLineup() {
		return endUserChangeBaseLineup;
	}

	public void setEndUserChangeBaseLineup(FlagValue endUserChangeBaseLineup) {
		this.endUserChangeBaseLineup = endUserChangeBaseLineup;
	}

	public boolean hasEndUserChangeBaseLineup() {
		return endUserChangeBaseLineup != null;
	}

	@XmlElement(name = "on-update")
	public SecurityPolicyOnUpdate getOnUpdate() {
		return onUpdate;
	}

	public void setOnUpdate(SecurityPolicyOnUpdate onUpdate) {
		this.onUpdate = onUpdate;
	}

	/**
	 * Checks presence only; which update mode applies is decided inside SecurityPolicyOnUpdate.
	 */
	public boolean hasOnUpdate() {
		return onUpdate != null;
	}

	@XmlElement(name = "on-expiration")
	public SecurityPolicyOnExpiration getOnExpiration() {
		return onExpiration;
	}

	public void setOnExpiration(SecurityPolicyOnExpiration onExpiration) {
		this.onExpiration = onExpiration;
	}

	public boolean hasOnExpiration() {
		return onExpiration != null;
	}

	@XmlAttribute(name = "update-frequency")
	public UpdateFrequency getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(UpdateFrequency updateFrequency) {
		this.updateFrequency = updateFrequency;
	}

	@XmlElement(name = "force-up-to-date")
	public FlagValue getForceUpToDate() {
		return forceUpToDate;
	}

	public void setForceUpToDate(FlagValue forceUpToDate) {
		this.forceUpToDate = forceUpToDate;
	}

	/**
	 * Independent of onUpdate: both can be present, and this class does not reconcile them.
	 */
	public boolean hasForceUpToDate() {
		return forceUpToDate != null;
	}

	@XmlElement(name = "force-restart")
	public FlagValue getForceRestart() {
		return forceRestart;
	}

	public void setForceRestart(FlagValue forceRestart) {
		this.forceRestart = forceRestart;
	}

	/**
	 * Checks forceRestart alone; it does not depend on forceUpToDate.
	 */
	public boolean hasForceRestart() {
		return forceRestart != null;
	}

	@XmlElement(name = "support")
	public FlagValue getSupport() {
		return support;
	}

	public void setSupport(FlagValue support) {
		this.support = support;
	}

	/**
	 * Reads the support field; true when the support element is present.
	 */
	public boolean hasSupportEnabled() {
		return support != null;
	}

	@XmlElement(name = "hide-advanced-updates-dialog")
	public FlagValue getHideAdvancedUpdatesDialog() {
		return hideAdvancedUpdatesDialog;
	}

	public void setHideAdvancedUpdatesDialog(FlagValue hideAdvancedUpdatesDialog) {
		this.hideAdvancedUpdatesDialog = hideAdvancedUpdatesDialog;
	}

	/**
	 * @return true unless the advanced updates dialog is hidden
	 */
	public boolean hasAdvancedUpdatesDialog() {
		// Inverted check: an absent hide flag gives true, and setting any FlagValue, even an empty
		// one, makes this false.
		return hideAdvancedUpdatesDialog == null;
	}
}
