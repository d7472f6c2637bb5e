package com.privavik.pulse.installer.machine;

import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The sequences of an installer definition as the machine runs them: each step holds runs, a run
 * names a module and its processors by id, and on-ids redirect to processors or sequences.
 */
public class SequenceDefinitions {

	/**
	 * ACTION_JUMP continues in the target sequence; ACTION_BRANCH runs it and then goes on with
	 * the next step (the names of MActionType).
	 */
	public static final String ACTION_JUMP = "jump";
	public static final String ACTION_BRANCH = "branch";

	private final Map<String, List<Step>> sequences = new HashMap<String, List<Step>>();

	/**
	 * The sequences of an installer instance; filters were applied when the instance was built.
	 */
	public static SequenceDefinitions fromModel(MInstallerInstance instance) {
		return fromModel(instance, null);
	}

	/**
	 * The sequence of the given id of an installer instance (every sequence for null).
	 */
	public static SequenceDefinitions fromModel(MInstallerInstance instance, String sequenceId) {
		SequenceDefinitions result = new SequenceDefinitions();
		for (MSequence sequence : instance.getSequences()) {
			if (sequenceId != null && !sequenceId.equals(sequence.getId())) {
				continue;
			}
			result.sequences.put(sequence.getId(), new ArrayList<Step>());
			for (MStep modelStep : sequence.getSteps()) {
				Step step = result.addStep(sequence.getId(), modelStep.getName());
				if (modelStep.getRuns() == null) {
					continue;
				}
				for (MRun modelRun : modelStep.getRuns()) {
					Component run = step.addRun(modelRun.getModule()).setKeyScope(modelRun.getKeyScope());
					redirects(run, modelRun.getOnRedirects());
					if (modelRun.getOnRedirects() != null) {
						run.setSourceRedirects(modelRun.getOnRedirects());
					}
					if (modelRun.getProcessors() != null) {
						for (MProcessor modelProcessor : modelRun.getProcessors()) {
							redirects(run.addProcessor(modelProcessor.getId()).setKeyScope(modelProcessor.getKeyScope()),
									modelProcessor.getOnRedirects());
						}
					}
				}
			}
		}
		return result;
	}

	private static void redirects(Component component, Iterable<MOnRedirect> redirects) {
		if (redirects != null) {
			for (MOnRedirect redirect : redirects) {
				component.on(redirect.getId(), redirect.getActionType().name().toLowerCase(), redirect.getSequence());
			}
		}
	}

	public Step addStep(String sequenceId, String name) {
		Step step = new Step(name);
		List<Step> steps = sequences.get(sequenceId);
		if (steps == null) {
			steps = new ArrayList<Step>();
			sequences.put(sequenceId, steps);
		}
		steps.add(step);
		return step;
	}

	public List<Step> getSequence(String sequenceId) {
		List<Step> steps = sequences.get(sequenceId);
		if (steps == null) {
			throw new IllegalArgumentException("No sequence [" + sequenceId + "] in the installer definition");
		}
		return steps;
	}

	public static class Step {

		private final String name;
		private final List<Component> runs = new ArrayList<Component>();

		Step(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public List<Component> getRuns() {
			return runs;
		}

		public Component addRun(String moduleId) {
			Component run = new Component(moduleId);
			runs.add(run);
			return run;
		}
	}

	/**
	 * A run (module id with its processors) or a processor (id only).
	 */
	public static class Component {

		private final String id;
		private String keyScope;
		private final List<Component> processors = new ArrayList<Component>();
		private final Map<String, Redirect> redirects = new LinkedHashMap<String, Redirect>();
		private SortedSet<?> sourceRedirects = new TreeSet<Object>();

		public Component(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getKeyScope() {
			return keyScope;
		}

		public Component setKeyScope(String keyScope) {
			this.keyScope = keyScope;
			return this;
		}

		public List<Component> getProcessors() {
			return processors;
		}

		public Component addProcessor(String processorId) {
			Component processor = new Component(processorId);
			processors.add(processor);
			return processor;
		}

		public Map<String, Redirect> getRedirects() {
			return redirects;
		}

		/**
		 * Redirects an on-id to a sequence (null for none) and returns the redirect, to which
		 * processors to run for the on-id can be added.
		 */
		public Redirect on(String onId, String action, String sequence) {
			Redirect redirect = new Redirect(action, sequence);
			redirects.put(onId, redirect);
			return redirect;
		}

		/**
		 * The redirects as the definition's model holds them, for modules that read them.
		 */
		public SortedSet<?> getSourceRedirects() {
			return sourceRedirects;
		}

		public void setSourceRedirects(SortedSet<?> sourceRedirects) {
			this.sourceRedirects = sourceRedirects;
		}
	}

	public static class Redirect {

		private final String action;
		private final String sequence;
		private final List<Component> processors = new ArrayList<Component>();

		Redirect(String action, String sequence) {
			this.action = action;
			this.sequence = sequence;
		}

		public String getAction() {
			return action;
		}

		public String getSequence() {
			return sequence;
		}

		public List<Component> getProcessors() {
			return processors;
		}

		public Redirect addProcessor(String processorId) {
			processors.add(new Component(processorId));
			return this;
		}
	}
}
