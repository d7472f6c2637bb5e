package com.privavik.pulse.installer.model;

/**
 * Names the sequence that a jump goes to.
 */
public interface ISequenceIdentifier {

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
