package com.privavik.pulse.installer.dash.ui.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.ComponentRegistry;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * Runs the dash's blocking module (dash.run.blocking) in a sequence, in a dash container that
 * shows nothing: no progress, no dialog.
 */
class RunBlockingModuleTest {

	/** Throws, as a processor without error handling of its own may. */
	public static class Fails extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			throw new IllegalStateException("failed");
		}
	}

	private static <T> T quiet(Class<T> type, Object made) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getName().startsWith("new") ? made : null));
	}

	/** A processor that throws ends the sequence when no fatal-error redirect is there. */
	@Test
	void throwingProcessorWithoutFatalErrorRedirectBreaks() {
		SequenceDefinitions d = new SequenceDefinitions();
		d.addStep("main", "work").addRun("dash.run.blocking").addProcessor("fails");
		ComponentRegistry registry = ComponentRegistry.getDefault();
		registry.register("fails", Fails.class);
		IDashContainer container = quiet(IDashContainer.class, quiet(ITransProgressMonitor.class, null));
		SequenceMachine machine = new SequenceMachine(d, registry, "main");
		assertEquals(SequenceResultType.BREAK, machine.run(InstallerContextProvider.createContext(machine), container).getType());
	}
}
