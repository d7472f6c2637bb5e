package com.privavik.pulse.installer.model;

/**
 * A jump named by the id of an on-redirect of the current module or processor.
 */
public interface IOnIdentifier extends ISequenceIdentifier {

	String getOnIdentifier();
}
