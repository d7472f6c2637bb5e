/*
 * Models an include that names its source by src and carries its own configuration and sequences.
 * mergeWith folds another include or definition into it through the same MetaMerger calls that
 * MInstallerDefinition uses for those two parts. The src is never changed by a merge.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MInstallerInclude implements IInstallerMeta {

	private String src;
	private SortedSet<MConfiguration> configuration;
	private SortedSet<MSequence> sequences;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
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

	public void mergeWith(IInstallerMeta other) {
		configuration = MetaMerger.mergeConfiguration(configuration, other.getConfiguration());
		sequences = MetaMerger.replace(sequences, other.getSequences());
	}
}
