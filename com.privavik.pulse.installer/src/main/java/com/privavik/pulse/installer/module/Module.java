package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.processor.Processor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A step's unit of work, named by id in a run of the installer definition. It runs its
 * processors and tells the sequence machine where to go next.
 */
public abstract class Module {

	public enum RunDirection {
		FORWARD, BACKWARD
	}

	private String moduleID;
	private IScopedContextProvider contextProvider;
	private List<Processor> commonProcessors = Collections.emptyList();
	private Map<String, List<Processor>> onProcessors = Collections.emptyMap();
	private SortedSet<?> onRedirects = new TreeSet<Object>();

	public Module() {
	}

	/**
	 * Called by the sequence machine before run.
	 */
	public void initialize(String moduleID, IScopedContextProvider contextProvider, List<Processor> commonProcessors,
			Map<String, List<Processor>> onProcessors, SortedSet<?> onRedirects) {
		this.moduleID = moduleID;
		this.contextProvider = contextProvider;
		this.commonProcessors = commonProcessors;
		this.onProcessors = onProcessors;
		this.onRedirects = onRedirects;
	}

	public abstract SequenceResult run(RunDirection direction);

	public String getModuleID() {
		return moduleID;
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

	public IContainer getContainer() {
		return contextProvider.getContainer(IContainer.class);
	}

	public List<Processor> getCommonProcessors() {
		return commonProcessors;
	}

	/**
	 * The processors the definition runs for the on-id, or null if it names none.
	 */
	public List<Processor> getOnProcessors(String onIdentifier) {
		return onProcessors.get(onIdentifier);
	}

	/**
	 * The redirects the definition gives this module's run.
	 */
	public SortedSet<?> getOnRedirects() {
		return onRedirects;
	}

	/**
	 * @throws IllegalArgumentException if the definition redirects no such on-id for this run
	 */
	public SequenceResult createJumpResult(String onIdentifier) {
		if (!onProcessors.containsKey(onIdentifier)) {
			throw new IllegalArgumentException("No redirect for [" + onIdentifier + "] in module [" + moduleID + "]");
		}
		return SequenceResult.createJump(new OnIdentifier(onIdentifier));
	}
}
