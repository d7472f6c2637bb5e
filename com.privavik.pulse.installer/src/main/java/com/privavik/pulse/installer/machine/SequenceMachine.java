package com.privavik.pulse.installer.machine;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceDefinitions.Component;
import com.privavik.pulse.installer.machine.SequenceDefinitions.Redirect;
import com.privavik.pulse.installer.machine.SequenceDefinitions.Step;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.Module.RunDirection;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.ComponentRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Runs a sequence step by step. NEXT goes on, BACK returns to the step before (run backward),
 * BREAK ends the sequence, and a jump to an on-id follows the redirect of the run: to a sequence
 * that takes over (jump), to a sequence run in between (branch), or on to the next step. Other
 * jumps (e.g. back to the parent) end the sequence with that result.
 */
public class SequenceMachine implements ISequenceMachine {

	private final SequenceDefinitions definitions;
	private final ComponentRegistry registry;
	private final InstallerContextProvider sessionContext;
	private final SequenceMachine parent;
	private IContainer container;
	private String sequenceId;
	private final Deque<Integer> history = new ArrayDeque<Integer>();

	/**
	 * The machine of an installer run; its session context holds the contexts every sequence of
	 * the run shares (instance, configuration).
	 */
	public SequenceMachine(SequenceDefinitions definitions, ComponentRegistry registry, String sequenceId) {
		this.definitions = definitions;
		this.registry = registry;
		this.sequenceId = sequenceId;
		this.parent = null;
		this.sessionContext = new InstallerContextProvider(null, this);
		definitions.getSequence(sequenceId);
	}

	private SequenceMachine(SequenceMachine parent, String sequenceId) {
		this.definitions = parent.definitions;
		this.registry = parent.registry;
		this.sessionContext = parent.sessionContext;
		this.sequenceId = sequenceId;
		this.parent = parent;
	}

	public InstallerContextProvider getSessionContext() {
		return sessionContext;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public ISequenceMachine newIsolatedChildMachine(String childSequenceId) {
		return new SequenceMachine(this, childSequenceId);
	}

	public synchronized boolean isFirstStep() {
		return history.isEmpty();
	}

	public SequenceResult run(IBaseContextProvider context, IContainer container) {
		context.setContainer(container);
		this.container = container;
		// a container of its own (the root's, or a child's wizard) is prepared and cleaned up here
		boolean own = parent == null || container != parent.container;
		if (own) {
			container.prepareContainer(context.scopedContext(container));
		}
		try {
			SequenceResult result = runSteps(context, container);
			// a child run in a branch of its parent's window that reaches its end has finished
			// that window's wizard, as a child with a window of its own closes it
			if (own && parent != null && result.getType() == SequenceResult.SequenceResultType.NEXT && container instanceof IGUIContainer
					&& ((IGUIContainer) container).isBranched()) {
				return SequenceResult.createBreak();
			}
			return result;
		} catch (SequenceTerminated e) {
			InstallLog.sequence().log(Level.INFO, "Sequence [{0}] terminated: {1}", new Object[] { sequenceId, e.getMessage() });
			return SequenceResult.createBreak();
		} finally {
			if (own) {
				container.cleanupProcessors();
				// a child's wizard closes with its sequence; the application cleans up the root's
				if (parent != null) {
					container.cleanup();
				}
			}
		}
	}

	private SequenceResult runSteps(IBaseContextProvider context, IContainer container) {
		List<Step> steps = steps(sequenceId);
		RunDirection direction = RunDirection.FORWARD;
		SequenceResult result = SequenceResult.createNext();
		int index = 0;
		while (index < steps.size()) {
			Step step = steps.get(index);
			InstallLog.sequence().log(Level.INFO, "Sequence [{0}] step [{1}] {2}", new Object[] { sequenceId, step.getName(), direction });
			Component run = null;
			result = SequenceResult.createNext();
			for (Component r : step.getRuns()) {
				run = r;
				result = runModule(r, direction, context, container);
				if (result.getType() != SequenceResult.SequenceResultType.NEXT) {
					break;
				}
			}
			switch (result.getType()) {
			case NEXT:
				synchronized (this) {
					history.push(index);
				}
				index++;
				direction = RunDirection.FORWARD;
				break;
			case BACK:
				synchronized (this) {
					if (history.isEmpty()) {
						direction = RunDirection.FORWARD;
					} else {
						index = history.pop();
						direction = RunDirection.BACKWARD;
					}
				}
				break;
			case BREAK:
				return result;
			case JUMP:
				if (!(result.getSequenceIdentifier() instanceof IOnIdentifier)) {
					return result;
				}
				String onId = ((IOnIdentifier) result.getSequenceIdentifier()).getOnIdentifier();
				Redirect redirect = findRedirect(run, onId);
				if (redirect == null) {
					InstallLog.sequence().log(Level.SEVERE, "No redirect for [{0}] in sequence [{1}]", new Object[] { onId, sequenceId });
					return SequenceResult.createBreak();
				}
				direction = RunDirection.FORWARD;
				synchronized (this) {
					history.push(index);
				}
				if (redirect.getSequence() == null) {
					index++;
				} else if (SequenceDefinitions.ACTION_BRANCH.equals(redirect.getAction())) {
					SequenceResult called = newIsolatedChildMachine(redirect.getSequence()).run(context, container);
					if (called.getType() == SequenceResult.SequenceResultType.BREAK) {
						return called;
					}
					index++;
				} else {
					sequenceId = redirect.getSequence();
					steps = steps(sequenceId);
					synchronized (this) {
						history.clear();
					}
					index = 0;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * The steps of a sequence of the installer instance being run: a wizard merges its definition
	 * into the instance after it made its child machine, so the instance is read when a sequence
	 * starts. Without an instance, the definitions the machine was made with.
	 */
	private List<Step> steps(String id) {
		MInstallerInstance instance = sessionContext.scopedContext(null).getContext(IInstallerInstanceContext.class).getInstallerInstance();
		return instance == null ? definitions.getSequence(id) : SequenceDefinitions.fromModel(instance, id).getSequence(id);
	}

	private static Redirect findRedirect(Component run, String onId) {
		Redirect redirect = run.getRedirects().get(onId);
		for (int i = 0; redirect == null && i < run.getProcessors().size(); i++) {
			redirect = run.getProcessors().get(i).getRedirects().get(onId);
		}
		return redirect;
	}

	private SequenceResult runModule(Component run, RunDirection direction, IBaseContextProvider context, IContainer container) {
		Module module = registry.create(run.getId(), Module.class);
		Map<String, List<Processor>> onProcessors = onProcessors(run, module, run, context);
		module.initialize(run.getId(), context.scopedContext(module, scopes(run)), processors(run.getProcessors(), module, run, context),
				onProcessors, run.getSourceRedirects());
		container.setModule(module);
		SequenceResult result = module.run(direction);
		// A module that ran nothing returns no result; the sequence goes on in its direction.
		if (result == null) {
			result = direction == RunDirection.FORWARD ? SequenceResult.createNext() : SequenceResult.createBack();
		}
		InstallLog.sequence().log(Level.INFO, "Module [{0}] returned {1}", new Object[] { run.getId(), result });
		return result;
	}

	private List<Processor> processors(List<Component> definitions, Module module, Component run, IBaseContextProvider context) {
		List<Processor> result = new ArrayList<Processor>();
		for (Component definition : definitions) {
			Processor processor = registry.create(definition.getId(), Processor.class);
			Map<String, String> onSequences = new HashMap<String, String>();
			for (Map.Entry<String, Redirect> e : run.getRedirects().entrySet()) {
				onSequences.put(e.getKey(), e.getValue().getSequence());
			}
			for (Map.Entry<String, Redirect> e : definition.getRedirects().entrySet()) {
				onSequences.put(e.getKey(), e.getValue().getSequence());
			}
			processor.initialize(definition.getId(), module, context.scopedContext(processor, scopes(definition)),
					onProcessors(definition, module, run, context), onSequences);
			result.add(processor);
		}
		return result;
	}

	private Map<String, List<Processor>> onProcessors(Component owner, Module module, Component run, IBaseContextProvider context) {
		Map<String, List<Processor>> result = new HashMap<String, List<Processor>>();
		for (Map.Entry<String, Redirect> e : owner.getRedirects().entrySet()) {
			result.put(e.getKey(), processors(e.getValue().getProcessors(), module, run, context));
		}
		return result;
	}

	private static String[] scopes(Component component) {
		return component.getKeyScope() == null ? new String[0] : new String[] { component.getKeyScope() };
	}
}
