/*
 * Holds the delivery settings of an RCP application as a JAXB bean. These are an optional disabled
 * flag and three choices (mode, technology, updates mode) that default to PACKAGE, WORKBENCH_BASED
 * and UPDATES_API. Further string fields and a platform set describe the lineup, product and
 * application. isEnabled reads only the disabled flag, while isModelEmpty checks whether any field
 * has left its default, treating null the same as the default. The has methods treat a string as
 * present only when non-null and non-empty, and the platform set only when non-empty.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How a package delivers an RCP application: as a package, a product or a lineup.
 */
@XmlType(name = "delivery-package-rcp-product")
public class DeliveryPackageRCPProduct extends ModelObject {

	/**
	 * Any non-null flag object makes isEnabled return false; the flag's own value is never read
	 * here.
	 */
	private FlagValue disabled;
	/** A new product: on top of an Eclipse package, workbench based, with the updates API. */
	private DeliveryPackageRCPProductMode productMode = DeliveryPackageRCPProductMode.PACKAGE;
	private String customP2LineupIUID;
	private String productDefinition;
	private String productID;
	private String applicationID;
	private String splashPlugin;
	private SortedSet<DeliveryPackageRCPTargetPlatform> supportedPlatforms;
	/**
	 * These defaults are set at construction, but a setter can still store null, which
	 * isModelEmpty accepts as equal to the default.
	 */
	private DeliveryPackageRCPTechnology technology = DeliveryPackageRCPTechnology.WORKBENCH_BASED;
	private DeliveryPackageRCPUpdatesMode updatesMode = DeliveryPackageRCPUpdatesMode.UPDATES_API;

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	@XmlAttribute(name = "mode")
	public DeliveryPackageRCPProductMode getProductMode() {
		return productMode;
	}

	public void setProductMode(DeliveryPackageRCPProductMode productMode) {
		this.productMode = productMode;
	}

	@XmlAttribute(name = "custom-lineup-iu")
	public String getCustomP2LineupIUID() {
		return customP2LineupIUID;
	}

	public void setCustomP2LineupIUID(String customP2LineupIUID) {
		this.customP2LineupIUID = customP2LineupIUID;
	}

	@XmlAttribute(name = "product-definition")
	public String getProductDefinition() {
		return productDefinition;
	}

	public void setProductDefinition(String productDefinition) {
		this.productDefinition = productDefinition;
	}

	@XmlAttribute(name = "product-id")
	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	@XmlAttribute(name = "application-id")
	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	@XmlAttribute(name = "splash-plugin")
	public String getSplashPlugin() {
		return splashPlugin;
	}

	public void setSplashPlugin(String splashPlugin) {
		this.splashPlugin = splashPlugin;
	}

	@XmlElement(name = "platform")
	public SortedSet<DeliveryPackageRCPTargetPlatform> getSupportedPlatforms() {
		return supportedPlatforms;
	}

	public void setSupportedPlatforms(SortedSet<DeliveryPackageRCPTargetPlatform> supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}

	@XmlAttribute(name = "technology")
	public DeliveryPackageRCPTechnology getTechnology() {
		return technology;
	}

	public void setTechnology(DeliveryPackageRCPTechnology technology) {
		this.technology = technology;
	}

	@XmlAttribute(name = "updates-mode")
	public DeliveryPackageRCPUpdatesMode getUpdatesMode() {
		return updatesMode;
	}

	public void setUpdatesMode(DeliveryPackageRCPUpdatesMode updatesMode) {
		this.updatesMode = updatesMode;
	}

	public boolean isEnabled() {
		return disabled == null;
	}

	/**
	 * True when nothing but the enabled state and the first choices (mode, technology, updates)
	 * is set.
	 */
	public boolean isModelEmpty() {
		// Each choice counts as empty when null or at its default, but each string and the
		// platform set count as empty only when null. So an empty productID or an empty platform
		// set makes the model non-empty, even though hasProductID and hasSupportedPlatforms return
		// false for them. For example, setting only technology to SWT_JFACE_BASED makes this
		// return false. The disabled flag is not examined.
		return (productMode == null || productMode == DeliveryPackageRCPProductMode.PACKAGE) && customP2LineupIUID == null && productDefinition == null && productID == null
				&& applicationID == null && splashPlugin == null && supportedPlatforms == null
				&& (technology == null || technology == DeliveryPackageRCPTechnology.WORKBENCH_BASED)
				&& (updatesMode == null || updatesMode == DeliveryPackageRCPUpdatesMode.UPDATES_API);
	}

	/**
	 * Unlike isModelEmpty, this treats an empty string as absent, so this method and isModelEmpty
	 * can both return false for the same object.
	 */
	public boolean hasCustomP2Lineup() {
		return customP2LineupIUID != null && customP2LineupIUID.length() > 0;
	}

	public boolean hasProductID() {
		return productID != null && productID.length() > 0;
	}

	public boolean hasApplicationID() {
		return applicationID != null && applicationID.length() > 0;
	}

	public boolean hasSplashPlugin() {
		return splashPlugin != null && splashPlugin.length() > 0;
	}

	/**
	 * A null set and an empty set both count as no platforms.
	 */
	public boolean hasSupportedPlatforms() {
		return supportedPlatforms != null && !supportedPlatforms.isEmpty();
	}
}
