/*
 * Describes one delivery package as a JAXB model object annotated with the metadata path
 * package.xml. Each field maps to an XML element or attribute through its getter, and most sets
 * and nested objects stay null until a setter fills them. A secondary package points at its
 * principal through principalPackageId, and ExposedSoftwareMergeTool combines the included
 * software of such a package with its principal's. Besides the plain accessors, a few helpers
 * derive facts from the fields: a property that applies to every OS, whether the component flags
 * are set, whether the package is secondary and whether an RCP product is enabled.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A delivery package: the software (a primary pack, secondary packs, included units and software),
 * branding, policies and settings that admins assemble and that end users install. A secondary
 * package is delegated from a principal package and inherits from it.
 */
@XmlRootElement(name = "delivery-package")
@MetaDataPath(name = "package.xml")
public class DeliveryPackage extends VersionedModelObject {

	/**
	 * Branding and portal branding are nested objects written as child elements; null ones are
	 * left out of the XML.
	 */
	private DeliveryPackageBranding branding;
	private DeliveryPackagePortalBranding portalBranding;
	/** A new package is public until its access is set (the outgoing diff reports any other level). */
	private DeliveryAuthenticationLevel authenticationLevel = DeliveryAuthenticationLevel.PUBLIC;
	private DeliveryPackageReferencedPack primaryPack;
	private SortedSet<DeliveryPackageReferencedPack> secondaryPacks;
	/**
	 * Id of the principal package; isSecondaryPackage only checks this for null, so any non-null
	 * value makes the package secondary.
	 */
	private IDValue principalPackageId;
	/**
	 * Both include sets are ordered by each entry's compareTo, reference then id, so a sorted set
	 * cannot hold two entries with the same reference and id.
	 */
	private SortedSet<DeliveryPackageIncludeExposedIU> includedIUs;
	private SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware;
	private DeliveryPackagePolicies policies;
	private DeliveryPackageMarketplace marketplace;
	/**
	 * The mode and the group ids are separate fields; nothing in this class checks that a mode has
	 * groups or that groups have a mode.
	 */
	private GroupsInclusionMode groupsInclusionMode;
	private SortedSet<IDValue> groupsForInclusionMode;
	private DeliveryPackageWorkspaceTasks workspaceTasks;
	private SortedSet<DeliveryPackageNotification> notifications;
	private SoftwarePackVersionIncludedLicense license;
	private DeliveryPackageOnDemand onDemand;
	private DeliveryPackageRCPProduct rcpProduct;
	private String notes;
	private DeliveryPackageProperties properties;
	/**
	 * Null means the flag was never set, which the has methods report; a set flag carries its own
	 * value.
	 */
	private FlagValue usersCanChooseComponents;
	private FlagValue allowComponentPresets;
	private SoftwarePack primaryPackReference;

	@XmlElement(name = "branding")
	public DeliveryPackageBranding getBranding() {
		return branding;
	}

	public void setBranding(DeliveryPackageBranding branding) {
		this.branding = branding;
	}

	@XmlElement(name = "portal-branding")
	public DeliveryPackagePortalBranding getPortalBranding() {
		return portalBranding;
	}

	public void setPortalBranding(DeliveryPackagePortalBranding portalBranding) {
		this.portalBranding = portalBranding;
	}

	@XmlAttribute(name = "authentication-level")
	public DeliveryAuthenticationLevel getAuthenticationLevel() {
		return authenticationLevel;
	}

	public void setAuthenticationLevel(DeliveryAuthenticationLevel authenticationLevel) {
		this.authenticationLevel = authenticationLevel;
	}

	@XmlElement(name = "primary-pack")
	public DeliveryPackageReferencedPack getPrimaryPack() {
		return primaryPack;
	}

	public void setPrimaryPack(DeliveryPackageReferencedPack primaryPack) {
		this.primaryPack = primaryPack;
	}

	/**
	 * Written as a secondary-packs wrapper with one pack child per entry; a null set writes no
	 * wrapper at all.
	 */
	@XmlElementWrapper(name = "secondary-packs")
	@XmlElement(name = "pack")
	public SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks() {
		return secondaryPacks;
	}

	public void setSecondaryPacks(SortedSet<DeliveryPackageReferencedPack> secondaryPacks) {
		this.secondaryPacks = secondaryPacks;
	}

	@XmlElement(name = "principal-package")
	public IDValue getPrincipalPackageId() {
		return principalPackageId;
	}

	public void setPrincipalPackageId(IDValue principalPackageId) {
		this.principalPackageId = principalPackageId;
	}

	@XmlElementWrapper(name = "included-ius")
	@XmlElement(name = "iu")
	public SortedSet<DeliveryPackageIncludeExposedIU> getIncludedIUs() {
		return includedIUs;
	}

	public void setIncludedIUs(SortedSet<DeliveryPackageIncludeExposedIU> includedIUs) {
		this.includedIUs = includedIUs;
	}

	@XmlElementWrapper(name = "included-software")
	@XmlElement(name = "software")
	public SortedSet<DeliveryPackageIncludeExposedSoftware> getIncludedSoftware() {
		return includedSoftware;
	}

	public void setIncludedSoftware(SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware) {
		this.includedSoftware = includedSoftware;
	}

	@XmlElement(name = "policies")
	public DeliveryPackagePolicies getPolicies() {
		return policies;
	}

	public void setPolicies(DeliveryPackagePolicies policies) {
		this.policies = policies;
	}

	@XmlElement(name = "marketplace")
	public DeliveryPackageMarketplace getMarketplace() {
		return marketplace;
	}

	public void setMarketplace(DeliveryPackageMarketplace marketplace) {
		this.marketplace = marketplace;
	}

	@XmlAttribute(name = "groups-inclusion-mode")
	public GroupsInclusionMode getGroupsInclusionMode() {
		return groupsInclusionMode;
	}

	public void setGroupsInclusionMode(GroupsInclusionMode groupsInclusionMode) {
		this.groupsInclusionMode = groupsInclusionMode;
	}

	@XmlElementWrapper(name = "groups")
	@XmlElement(name = "group")
	public SortedSet<IDValue> getGroupsForInclusionMode() {
		return groupsForInclusionMode;
	}

	public void setGroupsForInclusionMode(SortedSet<IDValue> groupsForInclusionMode) {
		this.groupsForInclusionMode = groupsForInclusionMode;
	}

	@XmlElement(name = "workspace-tasks")
	public DeliveryPackageWorkspaceTasks getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(DeliveryPackageWorkspaceTasks workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

	@XmlElementWrapper(name = "notifications")
	@XmlElement(name = "notification")
	public SortedSet<DeliveryPackageNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(SortedSet<DeliveryPackageNotification> notifications) {
		this.notifications = notifications;
	}

	@XmlElement(name = "license")
	public SoftwarePackVersionIncludedLicense getLicense() {
		return license;
	}

	public void setLicense(SoftwarePackVersionIncludedLicense license) {
		this.license = license;
	}

	@XmlElement(name = "on-demand")
	public DeliveryPackageOnDemand getOnDemand() {
		return onDemand;
	}

	public void setOnDemand(DeliveryPackageOnDemand onDemand) {
		this.onDemand = onDemand;
	}

	/**
	 * The accessors are named RCPProduct, but the annotation fixes the element name to
	 * rcp-product.
	 */
	@XmlElement(name = "rcp-product")
	public DeliveryPackageRCPProduct getRCPProduct() {
		return rcpProduct;
	}

	public void setRCPProduct(DeliveryPackageRCPProduct rcpProduct) {
		this.rcpProduct = rcpProduct;
	}

	@XmlElement(name = "properties")
	public DeliveryPackageProperties getProperties() {
		return properties;
	}

	public void setProperties(DeliveryPackageProperties properties) {
		this.properties = properties;
	}

	/**
	 * The value of the package property of that key that applies to every OS; null when none.
	 */
	public String getProperty(String key) {
		if (properties != null) {
			// Only the OSScope.ALL properties are searched, so a key set for just one OS gives
			// null; the first match wins, and key must be non-null because equals is called on it.
			for (DeliveryPackageProperty property : properties.getRawProperties(OSScope.ALL)) {
				if (key.equals(property.getKey()))
					return property.getValue();
			}
		}
		return null;
	}

	@XmlElement(name = "notes")
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	@XmlElement(name = "users-can-choose-components")
	public FlagValue getUsersCanChooseComponents() {
		return usersCanChooseComponents;
	}

	public void setUsersCanChooseComponents(FlagValue usersCanChooseComponents) {
		this.usersCanChooseComponents = usersCanChooseComponents;
	}

	/**
	 * True whenever a flag object is present, whatever value it holds.
	 */
	public boolean hasUsersCanChooseComponents() {
		return usersCanChooseComponents != null;
	}

	@XmlElement(name = "allow-component-presets")
	public FlagValue getAllowComponentPresets() {
		return allowComponentPresets;
	}

	public void setAllowComponentPresets(FlagValue allowComponentPresets) {
		this.allowComponentPresets = allowComponentPresets;
	}

	public boolean hasAllowComponentPresets() {
		return allowComponentPresets != null;
	}

	/**
	 * XmlTransient keeps the resolved primary pack out of the XML, so it is null after
	 * unmarshalling until a caller sets it again.
	 */
	@XmlTransient
	public SoftwarePack getPrimaryPackReference() {
		return primaryPackReference;
	}

	public void setPrimaryPackReference(SoftwarePack primaryPackReference) {
		this.primaryPackReference = primaryPackReference;
	}

	/**
	 * True when the package is delegated from a principal package.
	 */
	public boolean isSecondaryPackage() {
		// Only the presence of the id counts; this class does not check that the principal exists
		// or is listed as principal.
		return principalPackageId != null;
	}

	public boolean isRCPProductEnabled() {
		// A package with no RCP product section counts as disabled, so callers need no null check
		// first.
		return rcpProduct != null && rcpProduct.isEnabled();
	}
}
