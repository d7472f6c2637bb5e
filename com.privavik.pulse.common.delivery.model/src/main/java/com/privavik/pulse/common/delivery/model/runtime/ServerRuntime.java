/*
 * Maps the server-runtime root element with JAXB. It holds nested objects for web mappings,
 * signing, the keystore, plugin lists and system properties, and wrapped lists of Eclipse
 * releases, notifications and disk requirements. It also has two attributes and a set of flag
 * elements. Each flag is read only for presence: its has method returns true whenever the element
 * was unmarshalled, whatever the element contains. The lookup helpers scan their lists in document
 * order and return the first hit or null, and they handle lists that were never set. MetaDataPath
 * gives the file name under which this object is stored.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.osgi.framework.Version;

/**
 * The server's own settings (system-config/server-runtime.xml): web mappings, signing, extension
 * capabilities and switches. A switch is on when its flag element is present.
 */
@XmlRootElement(name = "server-runtime")
@MetaDataPath(name = "server-runtime.xml")
public class ServerRuntime extends ImmutableModelObject {

	private ServerRuntimeWebMappings webMappings;
	private ServerRuntimeWindowsSigning windowsSigning;
	private ServerRuntimeOSXSigning osxSigning;
	/**
	 * This is optional; hasSigningKeystore reports whether the signing-keystore element was
	 * present.
	 */
	private ServerRuntimeKeystore signingKeystore;
	private ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins;
	private ServerRuntimeSystemProperties serverRuntimeSystemProperties;
	/**
	 * This is null, not an empty list, when the eclipse-versions wrapper is missing;
	 * getEclipseVersionFor guards against that.
	 */
	private List<EclipseVersion> eclipseVersions;
	private List<ConsoleNotification> consoleNotifications;
	/**
	 * This is null when the disk-requirements wrapper is missing; getDiskRequirementFor guards
	 * against that.
	 */
	private List<ClientActionDiskRequirement> diskRequirements;
	/**
	 * This is a presence flag: any non-null value means the disk-space check is switched off, and
	 * the FlagValue content is not inspected here.
	 */
	private FlagValue diskSpaceCheckDisabled;
	private long adminConsoleTimeOut;
	private String getPacksUrl;
	private FlagValue skipLoopBackCheck;
	private FlagValue packInstallDisabled;
	private FlagValue disableSuccessProgram;
	private FlagValue introductionPagesDisabled;
	private FlagValue sdcSuccess;
	private FlagValue externalUserLogin;
	private FlagValue externalUserLookup;
	private FlagValue externalAdministratorPermissions;

	@XmlElement(name = "web-mappings")
	public ServerRuntimeWebMappings getWebMappings() {
		return webMappings;
	}

	public void setWebMappings(ServerRuntimeWebMappings webMappings) {
		this.webMappings = webMappings;
	}

	/**
	 * Shortcut to the web mapping of the given kind; null when there is none.
	 */
	public ServerRuntimeWebMapping getWebMappingFor(WSType type) {
		// Delegates to the wrapper; the null check covers a file without a web-mappings element.
		return webMappings == null ? null : webMappings.getWebMappingFor(type);
	}

	@XmlElement(name = "windows-signing")
	public ServerRuntimeWindowsSigning getWindowsSigning() {
		return windowsSigning;
	}

	public void setWindowsSigning(ServerRuntimeWindowsSigning windowsSigning) {
		this.windowsSigning = windowsSigning;
	}

	@XmlElement(name = "osx-signing")
	public ServerRuntimeOSXSigning getOSXSigning() {
		return osxSigning;
	}

	public void setOSXSigning(ServerRuntimeOSXSigning osxSigning) {
		this.osxSigning = osxSigning;
	}

	@XmlElement(name = "signing-keystore")
	public ServerRuntimeKeystore getSigningKeystore() {
		return signingKeystore;
	}

	public void setSigningKeystore(ServerRuntimeKeystore signingKeystore) {
		this.signingKeystore = signingKeystore;
	}

	/**
	 * Returns true when the optional signing-keystore element is present.
	 */
	public boolean hasSigningKeystore() {
		return signingKeystore != null;
	}

	@XmlElement(name = "delivery-runtime-plugins")
	public ServerRuntimeDeliveryRuntimePlugins getDeliveryRuntimePlugins() {
		return deliveryRuntimePlugins;
	}

	public void setDeliveryRuntimePlugins(ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins) {
		this.deliveryRuntimePlugins = deliveryRuntimePlugins;
	}

	@XmlElement(name = "system-properties")
	public ServerRuntimeSystemProperties getServerRuntimeSystemProperties() {
		return serverRuntimeSystemProperties;
	}

	public void setServerRuntimeSystemProperties(ServerRuntimeSystemProperties serverRuntimeSystemProperties) {
		this.serverRuntimeSystemProperties = serverRuntimeSystemProperties;
	}

	/**
	 * The wrapper groups the repeated eclipse-version children under one eclipse-versions element
	 * instead of placing them directly under server-runtime.
	 */
	@XmlElementWrapper(name = "eclipse-versions")
	@XmlElement(name = "eclipse-version")
	public List<EclipseVersion> getEclipseVersions() {
		return eclipseVersions;
	}

	public void setEclipseVersions(List<EclipseVersion> eclipseVersions) {
		this.eclipseVersions = eclipseVersions;
	}

	/**
	 * The first listed Eclipse release whose bundle versions match the given ones (null ones are
	 * not compared); null when none matches.
	 */
	public EclipseVersion getEclipseVersionFor(Version main, Version platform, Version jdt) {
		// When the file has no wrapper, the list stays null, the loop is skipped and the method
		// returns null.
		if (eclipseVersions != null) {
			for (EclipseVersion version : eclipseVersions) {
				// The first match in document order wins. For example, with releases listing
				// platform 4.7.0 and then 4.7.1, and platform 4.7.1 given with main and jdt null,
				// the first entry fails on micro and the second is returned. With all three
				// arguments null, the first listed release is returned.
				if (version.matches(main, platform, jdt)) {
					return version;
				}
			}
		}
		return null;
	}

	/**
	 * The wrapper element is console-notifications and each entry is a notification child.
	 */
	@XmlElementWrapper(name = "console-notifications")
	@XmlElement(name = "notification")
	public List<ConsoleNotification> getConsoleNotifications() {
		return consoleNotifications;
	}

	public void setConsoleNotifications(List<ConsoleNotification> consoleNotifications) {
		this.consoleNotifications = consoleNotifications;
	}

	/**
	 * The wrapper element is disk-requirements and each entry is a disk-requirement child.
	 */
	@XmlElementWrapper(name = "disk-requirements")
	@XmlElement(name = "disk-requirement")
	public List<ClientActionDiskRequirement> getDiskRequirements() {
		return diskRequirements;
	}

	public void setDiskRequirements(List<ClientActionDiskRequirement> diskRequirements) {
		this.diskRequirements = diskRequirements;
	}

	/**
	 * The free disk space required for the given action; null when none is configured.
	 */
	public ClientActionDiskRequirement getDiskRequirementFor(ClientActionDiskRequirementKind kind) {
		if (diskRequirements != null) {
			for (ClientActionDiskRequirement requirement : diskRequirements) {
				// Enum constants compare by identity. An entry without a kind attribute matches
				// only a null argument, and when two entries share a kind, the earlier one is
				// returned.
				if (requirement.getKind() == kind) {
					return requirement;
				}
			}
		}
		return null;
	}

	@XmlElement(name = "disk-space-check-disabled")
	public FlagValue getDiskSpaceCheckDisabled() {
		return diskSpaceCheckDisabled;
	}

	public void setDiskSpaceCheckDisabled(FlagValue diskSpaceCheckDisabled) {
		this.diskSpaceCheckDisabled = diskSpaceCheckDisabled;
	}

	/**
	 * Presence is the whole test: an empty disk-space-check-disabled element already switches the
	 * check off.
	 */
	public boolean hasDiskSpaceCheckDisabled() {
		return diskSpaceCheckDisabled != null;
	}

	/**
	 * How long the admin console may stay without server access (the events feed's maximum offline
	 * time); 0 when not set.
	 */
	@XmlAttribute(name = "admin-console-timeout")
	public long getAdminConsoleTimeOut() {
		return adminConsoleTimeOut;
	}

	public void setAdminConsoleTimeOut(long adminConsoleTimeOut) {
		this.adminConsoleTimeOut = adminConsoleTimeOut;
	}

	/**
	 * The address of the list of packs the console offers to install, in place of the configured
	 * one; null when not set.
	 */
	@XmlAttribute(name = "get-packs-url")
	public String getGetPacksUrl() {
		return getPacksUrl;
	}

	/**
	 * A null value leaves the console on its configured pack list.
	 */
	public void setGetPacksUrl(String getPacksUrl) {
		this.getPacksUrl = getPacksUrl;
	}

	@XmlElement(name = "skip-loopback-check")
	public FlagValue getSkipLoopBackCheck() {
		return skipLoopBackCheck;
	}

	public void setSkipLoopBackCheck(FlagValue skipLoopBackCheck) {
		this.skipLoopBackCheck = skipLoopBackCheck;
	}

	/**
	 * Returns true when a skip-loopback-check element was present, whatever it contains.
	 */
	public boolean hasSkipLoopBackCheck() {
		return skipLoopBackCheck != null;
	}

	@XmlElement(name = "pack-install-disabled")
	public FlagValue getPackInstallDisabled() {
		return packInstallDisabled;
	}

	public void setPackInstallDisabled(FlagValue packInstallDisabled) {
		this.packInstallDisabled = packInstallDisabled;
	}

	/**
	 * Returns true when a pack-install-disabled element was present.
	 */
	public boolean hasPackInstallDisabled() {
		return packInstallDisabled != null;
	}

	@XmlElement(name = "disable-success-program")
	public FlagValue getDisableSuccessProgram() {
		return disableSuccessProgram;
	}

	public void setDisableSuccessProgram(FlagValue disableSuccessProgram) {
		this.disableSuccessProgram = disableSuccessProgram;
	}

	/**
	 * Returns true when a disable-success-program element was present.
	 */
	public boolean hasDisableSuccessProgram() {
		return disableSuccessProgram != null;
	}

	@XmlElement(name = "introduction-pages-disabled")
	public FlagValue getIntroductionPagesDisabled() {
		return introductionPagesDisabled;
	}

	public void setIntroductionPagesDisabled(FlagValue introductionPagesDisabled) {
		this.introductionPagesDisabled = introductionPagesDisabled;
	}

	/**
	 * Returns true when an introduction-pages-disabled element was present.
	 */
	public boolean hasIntroductionPagesDisabled() {
		return introductionPagesDisabled != null;
	}

	@XmlElement(name = "sdc-success")
	public FlagValue getSdcSuccess() {
		return sdcSuccess;
	}

	public void setSdcSuccess(FlagValue sdcSuccess) {
		this.sdcSuccess = sdcSuccess;
	}

	/**
	 * Returns true when an sdc-success element was present.
	 */
	public boolean hasSdcSuccess() {
		return sdcSuccess != null;
	}

	@XmlElement(name = "external-user-login")
	public FlagValue getExternalUserLogin() {
		return externalUserLogin;
	}

	public void setExternalUserLogin(FlagValue externalUserLogin) {
		this.externalUserLogin = externalUserLogin;
	}

	/**
	 * Returns true when an external-user-login element was present.
	 */
	public boolean hasExternalUserLogin() {
		return externalUserLogin != null;
	}

	@XmlElement(name = "external-user-lookup")
	public FlagValue getExternalUserLookup() {
		return externalUserLookup;
	}

	public void setExternalUserLookup(FlagValue externalUserLookup) {
		this.externalUserLookup = externalUserLookup;
	}

	/**
	 * Returns true when an external-user-lookup element was present.
	 */
	public boolean hasExternalUserLookup() {
		return externalUserLookup != null;
	}

	/**
	 * The XML name external-admin-permissions is shorter than the Java property name; renaming
	 * either side breaks reading existing files.
	 */
	@XmlElement(name = "external-admin-permissions")
	public FlagValue getExternalAdministratorPermissions() {
		return externalAdministratorPermissions;
	}

	public void setExternalAdministratorPermissions(FlagValue externalAdministratorPermissions) {
		this.externalAdministratorPermissions = externalAdministratorPermissions;
	}

	/**
	 * Returns true when an external-admin-permissions element was present.
	 */
	public boolean hasExternalAdministratorPermissions() {
		return externalAdministratorPermissions != null;
	}
}
