package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.OnIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A piece of work run by a module, named by id in the installer definition.
 */
public abstract class Processor {

	private String processorID;
	private Module module;
	private IScopedContextProvider contextProvider;
	private Map<String, List<Processor>> onProcessors = Collections.emptyMap();
	private Map<String, String> onSequences = Collections.emptyMap();

	/**
	 * Called by the sequence machine. onSequences gives the sequence each on-id of this processor
	 * and its run redirects to.
	 */
	public void initialize(String processorID, Module module, IScopedContextProvider contextProvider,
			Map<String, List<Processor>> onProcessors, Map<String, String> onSequences) {
		this.processorID = processorID;
		this.module = module;
		this.contextProvider = contextProvider;
		this.onProcessors = onProcessors;
		this.onSequences = onSequences;
	}

	/**
	 * Runs the work; failures come back as results, never as checked exceptions.
	 */
	public abstract SequenceResult run(IProgressMonitor monitor);

	/**
	 * Units of work reported to the progress monitor given to run.
	 */
	public int getTotalWork() {
		return 1;
	}

	/**
	 * The text shown while this processor runs; the default one when it has none of its own.
	 */
	public String getLabelForProgress(String defaultLabel) {
		return defaultLabel;
	}

	public String getProcessorID() {
		return processorID;
	}

	public Module getModule() {
		return module;
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

	/**
	 * The processors the definition names for this processor's on-id, or null.
	 */
	public List<Processor> getOnProcessors(String onIdentifier) {
		return onProcessors.get(onIdentifier);
	}

	/**
	 * @throws IllegalArgumentException if the definition redirects no such on-id for this
	 *             processor or its module
	 */
	public SequenceResult createJumpResult(String onIdentifier) {
		if (!onProcessors.containsKey(onIdentifier) && !onSequences.containsKey(onIdentifier)
				&& module.getOnProcessors(onIdentifier) == null) {
			throw new IllegalArgumentException("No redirect for [" + onIdentifier + "] in processor [" + processorID + "]");
		}
		return SequenceResult.createJump(new OnIdentifier(onIdentifier));
	}

	/**
	 * Runs the sequence the definition redirects the branch's BranchID to, in a branch of the
	 * container, and returns its last result; null when the definition gives the branch no
	 * sequence. A run whose window the user cancelled ends there (SequenceTerminated), as a cancel
	 * outside a branch does.
	 */
	protected SequenceResult branch(IBranch branch) {
		BranchID id = branch.getClass().getAnnotation(BranchID.class);
		String sequence = id == null ? null : onSequences.get(id.value());
		if (sequence == null) {
			return null;
		}
		ISequenceMachine machine = contextProvider.getSequenceMachine().newIsolatedChildMachine(sequence);
		IContainer container = contextProvider.getContainer(IContainer.class).startBranch();
		IBaseContextProvider context = branch.getContextProvider().branchContext(branch, container, machine);
		SequenceResult result = container.hasFinished() ? null : machine.run(context, container);
		if (container.hasFinished()) {
			throw new SequenceTerminated("Cancelled in branch [" + sequence + "]");
		}
		return result;
	}
}
