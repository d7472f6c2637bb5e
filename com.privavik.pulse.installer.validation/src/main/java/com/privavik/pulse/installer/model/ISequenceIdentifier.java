package com.privavik.pulse.installer.model;

/**
 * Names the sequence that a jump goes to.
 */
public interface ISequenceIdentifier {

	/**
	 * The id of the sequence to go to, or null when the identifier does not name one.
	 */
	default String getSequence() {
		return null;
	}

	/**
	 * Leaves the running child sequence and goes back to its parent.
	 */
	ISequenceIdentifier RETURN_TO_PARENT = new ISequenceIdentifier() {
		@Override
		public String toString() {
			return "return-to-parent";
		}
	};
}
