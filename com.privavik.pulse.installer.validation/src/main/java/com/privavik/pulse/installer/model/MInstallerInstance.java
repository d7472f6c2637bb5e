/*
 * Models one installer instance. It records the chosen container, three sequence names, public and
 * internal version strings, the bundled JRE architecture, unattended and runtime settings, the
 * install parts and a single optional software entry. It also carries its own configuration and
 * sequences. Apart from mergeWith, every member is a plain accessor with no checks or defaults.
 * The sequence names are held only as text: nothing in this class resolves them against sequences,
 * so a name that matches no sequence is kept as is.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.SortedSet;

public class MInstallerInstance {

	private ArrayList<MInstallerInclude> includes;
	private String container;
	/**
	 * These three sequence references are independent strings, and any of them may be null, since
	 * nothing here requires one.
	 */
	private String primarySequence;
	private String undoSequence;
	private String incompleteDownloadSequence;
	/**
	 * The public and internal versions are separate strings that nothing in this class parses or
	 * compares.
	 */
	private String publicVersion;
	private String internalVersion;
	private String bundledJreArch;
	private MUnattended unattended;
	private MRuntimeSettings runtimeSettings;
	private MInstallProfile profile;
	private MInstallEclipsePlugin eclipsePlugin;
	private MLineup externalLineup;
	/**
	 * MInstallerDefinition keeps a sorted set of optional software, but an instance holds just one
	 * entry.
	 */
	private MOptionalSoftware optionalSoftware;
	private MUninstaller uninstaller;
	private String iuDisplayCategories;
	private String availableProfiles;
	private SortedSet<MConfiguration> configuration;
	private SortedSet<MSequence> sequences;

	public ArrayList<MInstallerInclude> getIncludes() {
		return includes;
	}

	public void setIncludes(ArrayList<MInstallerInclude> includes) {
		this.includes = includes;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public String getPrimarySequence() {
		return primarySequence;
	}

	public void setPrimarySequence(String primarySequence) {
		this.primarySequence = primarySequence;
	}

	public String getUndoSequence() {
		return undoSequence;
	}

	public void setUndoSequence(String undoSequence) {
		this.undoSequence = undoSequence;
	}

	public String getIncompleteDownloadSequence() {
		return incompleteDownloadSequence;
	}

	public void setIncompleteDownloadSequence(String incompleteDownloadSequence) {
		this.incompleteDownloadSequence = incompleteDownloadSequence;
	}

	public String getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
	}

	public String getInternalVersion() {
		return internalVersion;
	}

	public void setInternalVersion(String internalVersion) {
		this.internalVersion = internalVersion;
	}

	public String getBundledJreArch() {
		return bundledJreArch;
	}

	public void setBundledJreArch(String bundledJreArch) {
		this.bundledJreArch = bundledJreArch;
	}

	public MUnattended getUnattended() {
		return unattended;
	}

	public void setUnattended(MUnattended unattended) {
		this.unattended = unattended;
	}

	public MRuntimeSettings getRuntimeSettings() {
		return runtimeSettings;
	}

	public void setRuntimeSettings(MRuntimeSettings runtimeSettings) {
		this.runtimeSettings = runtimeSettings;
	}

	public MInstallProfile getProfile() {
		return profile;
	}

	public void setProfile(MInstallProfile profile) {
		this.profile = profile;
	}

	public MInstallEclipsePlugin getEclipsePlugin() {
		return eclipsePlugin;
	}

	public void setEclipsePlugin(MInstallEclipsePlugin eclipsePlugin) {
		this.eclipsePlugin = eclipsePlugin;
	}

	public MLineup getExternalLineup() {
		return externalLineup;
	}

	public void setExternalLineup(MLineup externalLineup) {
		this.externalLineup = externalLineup;
	}

	public MOptionalSoftware getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(MOptionalSoftware optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}

	public MUninstaller getUninstaller() {
		return uninstaller;
	}

	public void setUninstaller(MUninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}

	public String getIuDisplayCategories() {
		return iuDisplayCategories;
	}

	public void setIuDisplayCategories(String iuDisplayCategories) {
		this.iuDisplayCategories = iuDisplayCategories;
	}

	public String getAvailableProfiles() {
		return availableProfiles;
	}

	public void setAvailableProfiles(String availableProfiles) {
		this.availableProfiles = availableProfiles;
	}

	public SortedSet<MConfiguration> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(SortedSet<MConfiguration> configuration) {
		this.configuration = configuration;
	}

	public SortedSet<MSequence> getSequences() {
		return sequences;
	}

	public void setSequences(SortedSet<MSequence> sequences) {
		this.sequences = sequences;
	}

	/**
	 * Takes in the sequences and configuration of a definition; those of the definition win.
	 */
	public void mergeWith(MInstallerDefinition definition) {
		configuration = MetaMerger.mergeConfiguration(configuration, definition.getConfiguration());
		sequences = MetaMerger.replace(sequences, definition.getSequences());
	}
}
