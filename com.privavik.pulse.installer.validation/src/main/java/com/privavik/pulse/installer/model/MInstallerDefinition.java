/*
 * Models a full installer definition and merges further definitions or includes into it. The
 * lookups scan a collection in its iteration order and return the first match, or null when the
 * collection is unset or nothing matches. Beyond the setters, mergeWith is the only method that
 * changes state. It takes configuration and sequences from any IInstallerMeta. Targets, optional
 * software, includes, parameters and the single-valued settings are taken only when the other side
 * is also a definition. Repeated merges layer definitions on top of each other, so for replaced
 * values the last definition merged wins.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.SortedSet;

public class MInstallerDefinition implements IInstallerMeta {

	private ArrayList<MInstallerInclude> includes;
	private MInstallDefinition installDefinition;
	private MRuntimeSettings runtimeSettings;
	private MBuildSettings buildSettings;
	private MParameters parameters;
	private SortedSet<MInstallerTarget> targets;
	private MUninstaller uninstaller;
	private SortedSet<MOptionalSoftware> optionalSoftware;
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

	public MInstallDefinition getInstallDefinition() {
		return installDefinition;
	}

	public void setInstallDefinition(MInstallDefinition installDefinition) {
		this.installDefinition = installDefinition;
	}

	public MRuntimeSettings getRuntimeSettings() {
		return runtimeSettings;
	}

	public void setRuntimeSettings(MRuntimeSettings runtimeSettings) {
		this.runtimeSettings = runtimeSettings;
	}

	public MBuildSettings getBuildSettings() {
		return buildSettings;
	}

	public void setBuildSettings(MBuildSettings buildSettings) {
		this.buildSettings = buildSettings;
	}

	public MParameters getParameters() {
		return parameters;
	}

	public void setParameters(MParameters parameters) {
		this.parameters = parameters;
	}

	public SortedSet<MInstallerTarget> getTargets() {
		return targets;
	}

	public void setTargets(SortedSet<MInstallerTarget> targets) {
		this.targets = targets;
	}

	public MUninstaller getUninstaller() {
		return uninstaller;
	}

	public void setUninstaller(MUninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}

	public SortedSet<MOptionalSoftware> getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(SortedSet<MOptionalSoftware> optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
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
	 * Returns the first target whose name equals the argument. A null name throws
	 * NullPointerException once targets has an element, because equals is called on it. A target
	 * whose own name is null never matches.
	 */
	public MInstallerTarget getTargetByName(String name) {
		if (targets != null) {
			for (MInstallerTarget target : targets) {
				if (name.equals(target.getName())) {
					return target;
				}
			}
		}
		return null;
	}

	/**
	 * Passing null selects the branch that tests isGlobal instead of comparing locale strings.
	 */
	public MConfiguration getGlobalConfiguration() {
		return getConfigurationByLocaleID(null);
	}

	/**
	 * The configuration for a locale such as "de_AT", or the global one for null.
	 */
	public MConfiguration getConfigurationByLocaleID(String localeID) {
		if (configuration != null) {
			for (MConfiguration c : configuration) {
				// A non-null localeID must equal the locale string exactly, so "de_AT" does not
				// match an entry for "de". A null localeID takes the first configuration whose
				// isGlobal is true.
				if (localeID == null ? c.isGlobal() : localeID.equals(c.getLocaleString())) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the other lookups here, which loop inline, this one hands the search to
	 * MetaMerger.find.
	 */
	public MSequence getSequenceByID(String id) {
		return MetaMerger.find(sequences, id);
	}

	/**
	 * Works like getTargetByName: the first match by id is returned, and a null id throws once the
	 * set has an element.
	 */
	public MOptionalSoftware getOptionalSoftwareByID(String id) {
		if (optionalSoftware != null) {
			for (MOptionalSoftware software : optionalSoftware) {
				if (id.equals(software.getId())) {
					return software;
				}
			}
		}
		return null;
	}

	public boolean hasUninstaller() {
		return uninstaller != null;
	}

	/**
	 * Merges the other definition or include into this one. What the other holds wins: its
	 * sequences, targets and optional software replace those of the same id, its configuration
	 * values replace those of the same key, and its settings replace these.
	 */
	public void mergeWith(IInstallerMeta other) {
		// These two lines run for every IInstallerMeta, so an include contributes only
		// configuration and sequences.
		configuration = MetaMerger.mergeConfiguration(configuration, other.getConfiguration());
		sequences = MetaMerger.replace(sequences, other.getSequences());
		if (other instanceof MInstallerDefinition) {
			MInstallerDefinition d = (MInstallerDefinition) other;
			targets = MetaMerger.replace(targets, d.targets);
			optionalSoftware = MetaMerger.replace(optionalSoftware, d.optionalSoftware);
			// Includes are appended without removing duplicates, so merging the same definition
			// twice lists each of its includes twice.
			if (d.includes != null) {
				if (includes == null) {
					includes = new ArrayList<MInstallerInclude>();
				}
				includes.addAll(d.includes);
			}
			// An empty holder is created first so that the incoming parameters have somewhere to
			// merge by id. When d has no parameters, this field is left as it was, even if it is
			// null.
			if (d.parameters != null) {
				if (parameters == null) {
					parameters = new MParameters();
				}
				parameters.mergeWith(d.parameters);
			}
			// Each single-valued field takes d's value only when that value is non-null, so a null
			// in d never erases a value already here. Example: if this has buildSettings B1 and d
			// has null, B1 stays; if d has B2, the same B2 object replaces B1.
			installDefinition = d.installDefinition != null ? d.installDefinition : installDefinition;
			runtimeSettings = d.runtimeSettings != null ? d.runtimeSettings : runtimeSettings;
			buildSettings = d.buildSettings != null ? d.buildSettings : buildSettings;
			uninstaller = d.uninstaller != null ? d.uninstaller : uninstaller;
			iuDisplayCategories = d.iuDisplayCategories != null ? d.iuDisplayCategories : iuDisplayCategories;
			availableProfiles = d.availableProfiles != null ? d.availableProfiles : availableProfiles;
		}
	}
}
