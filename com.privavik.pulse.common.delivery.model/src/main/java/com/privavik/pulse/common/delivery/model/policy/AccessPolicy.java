/*
 * Holds the settings that decide how a package is offered to users, read from and written to an
 * access-policy XML root. Most settings are FlagValue elements whose presence turns an option on.
 * The has methods test for that presence, returning true when the element was in the XML or was
 * set to non-null. The installer screen texts are plain strings. The background image is stored as
 * a reference, which getInstallerBackgroundImageStream resolves through the inherited content
 * provider.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
/**
 * How users get a package: installer kinds, portal listing, operating systems, installer texts and
 * background, shortcut and publisher.
 */
@XmlRootElement(name = "access-policy")
public class AccessPolicy extends VersionedModelObject {

	/**
	 * Written as an attribute, not an element, unlike the other strings here.
	 */
	private String title;
	/**
	 * Null means the restrict-os element is absent; when it is present, AccessPolicyRestrictOS
	 * lists which systems are flagged.
	 */
	private AccessPolicyRestrictOS restrictOS;
	private FlagValue offlineInstaller;
	private FlagValue onlineInstaller;
	/**
	 * Has no has method, so callers test this flag with a null check on its getter.
	 */
	private FlagValue onlineInstallerOptimizeCPU;
	private FlagValue availableOnPortal;
	private FlagValue listOnPortalHomePage;
	private FlagValue hideFromGroupPortalPages;
	private String companyName;
	private String shortcutPath;
	private String installerWelcomeTitle;
	private String installerWelcomeMessage;
	private String installerLicenseText;
	private String installerCopyrightText;
	/**
	 * A reference the content provider can resolve, not the image bytes;
	 * getInstallerBackgroundImageStream passes it to getStream.
	 */
	private String installerBackgroundImage;
	/**
	 * Stored as given; nothing in this class computes it or checks it against the image.
	 */
	private String installerBackgroundImageChecksum;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "restrict-os")
	public AccessPolicyRestrictOS getRestrictOS() {
		return restrictOS;
	}

	public void setRestrictOS(AccessPolicyRestrictOS restrictOS) {
		this.restrictOS = restrictOS;
	}

	/**
	 * True only when restrictOS is non-null; an empty restrict-os element still counts, even when
	 * AccessPolicyRestrictOS.hasNone is true.
	 */
	public boolean hasRestrictOS() {
		return restrictOS != null;
	}

	/**
	 * Returns the raw flag; use hasOfflineInstaller when only on or off matters.
	 */
	@XmlElement(name = "offline-installer")
	public FlagValue getOfflineInstaller() {
		return offlineInstaller;
	}

	public void setOfflineInstaller(FlagValue offlineInstaller) {
		this.offlineInstaller = offlineInstaller;
	}

	/**
	 * Same presence rule as every has method here: a present element, even an empty one, gives
	 * true, and a missing one leaves the field null and gives false.
	 */
	public boolean hasOfflineInstaller() {
		return offlineInstaller != null;
	}

	@XmlElement(name = "online-installer")
	public FlagValue getOnlineInstaller() {
		return onlineInstaller;
	}

	public void setOnlineInstaller(FlagValue onlineInstaller) {
		this.onlineInstaller = onlineInstaller;
	}

	public boolean hasOnlineInstaller() {
		return onlineInstaller != null;
	}

	@XmlElement(name = "online-installer-optimize-cpu")
	public FlagValue getOnlineInstallerOptimizeCPU() {
		return onlineInstallerOptimizeCPU;
	}

	public void setOnlineInstallerOptimizeCPU(FlagValue onlineInstallerOptimizeCPU) {
		this.onlineInstallerOptimizeCPU = onlineInstallerOptimizeCPU;
	}

	@XmlElement(name = "available-on-portal")
	public FlagValue getAvailableOnPortal() {
		return availableOnPortal;
	}

	public void setAvailableOnPortal(FlagValue availableOnPortal) {
		this.availableOnPortal = availableOnPortal;
	}

	/**
	 * Checks only presence; whatever the FlagValue holds inside is not consulted.
	 */
	public boolean hasAvailableOnPortal() {
		return availableOnPortal != null;
	}

	@XmlElement(name = "list-on-portal-home-page")
	public FlagValue getListOnPortalHomePage() {
		return listOnPortalHomePage;
	}

	public void setListOnPortalHomePage(FlagValue listOnPortalHomePage) {
		this.listOnPortalHomePage = listOnPortalHomePage;
	}

	public boolean hasListOnPortalHomePage() {
		return listOnPortalHomePage != null;
	}

	@XmlElement(name = "hide-from-group-portal-pages")
	public FlagValue getHideFromGroupPortalPages() {
		return hideFromGroupPortalPages;
	}

	public void setHideFromGroupPortalPages(FlagValue hideFromGroupPortalPages) {
		this.hideFromGroupPortalPages = hideFromGroupPortalPages;
	}

	public boolean hasHideFromGroupPortalPages() {
		return hideFromGroupPortalPages != null;
	}

	@XmlElement(name = "company-name")
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@XmlElement(name = "shortcut-path")
	public String getShortcutPath() {
		return shortcutPath;
	}

	public void setShortcutPath(String shortcutPath) {
		this.shortcutPath = shortcutPath;
	}

	@XmlElement(name = "installer-welcome-title")
	public String getInstallerWelcomeTitle() {
		return installerWelcomeTitle;
	}

	public void setInstallerWelcomeTitle(String installerWelcomeTitle) {
		this.installerWelcomeTitle = installerWelcomeTitle;
	}

	@XmlElement(name = "installer-welcome-message")
	public String getInstallerWelcomeMessage() {
		return installerWelcomeMessage;
	}

	public void setInstallerWelcomeMessage(String installerWelcomeMessage) {
		this.installerWelcomeMessage = installerWelcomeMessage;
	}

	@XmlElement(name = "installer-license-text")
	public String getInstallerLicenseText() {
		return installerLicenseText;
	}

	public void setInstallerLicenseText(String installerLicenseText) {
		this.installerLicenseText = installerLicenseText;
	}

	@XmlElement(name = "installer-copyright-text")
	public String getInstallerCopyrightText() {
		return installerCopyrightText;
	}

	public void setInstallerCopyrightText(String installerCopyrightText) {
		this.installerCopyrightText = installerCopyrightText;
	}

	@XmlElement(name = "installer-background-image")
	public String getInstallerBackgroundImage() {
		return installerBackgroundImage;
	}

	public void setInstallerBackgroundImage(String installerBackgroundImage) {
		this.installerBackgroundImage = installerBackgroundImage;
	}

	@XmlElement(name = "installer-background-image-checksum")
	public String getInstallerBackgroundImageChecksum() {
		return installerBackgroundImageChecksum;
	}

	public void setInstallerBackgroundImageChecksum(String installerBackgroundImageChecksum) {
		this.installerBackgroundImageChecksum = installerBackgroundImageChecksum;
	}

	/**
	 * @return the installer background image, read from the policy's content
	 */
	public InputStream getInstallerBackgroundImageStream() throws IOException {
		// Looks the stored reference up through the inherited content provider on every call
		// rather than caching the result; an IOException from getStream passes through to the
		// caller.
		return getContentProvider().getStream(installerBackgroundImage);
	}
}
