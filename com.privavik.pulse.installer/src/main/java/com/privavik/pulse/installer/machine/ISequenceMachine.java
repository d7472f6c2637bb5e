package com.privavik.pulse.installer.machine;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * Runs the steps of one sequence of the installer definition.
 */
public interface ISequenceMachine {

	/**
	 * Runs the sequence to its end and returns the last result (a BREAK, a jump back to the
	 * parent, or the last NEXT).
	 */
	SequenceResult run(IBaseContextProvider contextProvider, IContainer container);

	/**
	 * A machine for another sequence of the same definition, with its own steps and history.
	 */
	ISequenceMachine newIsolatedChildMachine(String sequenceId);

	boolean isFirstStep();

	String getSequenceId();
}
