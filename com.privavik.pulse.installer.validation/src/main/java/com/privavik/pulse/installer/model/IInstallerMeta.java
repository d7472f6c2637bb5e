package com.privavik.pulse.installer.model;

import java.util.SortedSet;

/**
 * A document of the installer model: a definition or an include.
 */
public interface IInstallerMeta {

	SortedSet<MConfiguration> getConfiguration();

	SortedSet<MSequence> getSequences();
}
