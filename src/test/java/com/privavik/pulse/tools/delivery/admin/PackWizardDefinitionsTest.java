package com.privavik.pulse.tools.delivery.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.container.SoftwarePackActionContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.eclipsestd.modules.ChooseEclipseStdPackageModule;
import com.privavik.pulse.tools.delivery.admin.jetbrains.modules.ChooseJetBrainsPackageModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The definitions that the console's pack and library wizards load (Get Packs, library import, the
 * JetBrains and MyEclipse bundles' own) parse against the schema and, merged into the console's
 * instance as the wizards do, run modules and processors that exist, with the redirects they need.
 */
class PackWizardDefinitionsTest {

	@TempDir
	Path settings;

	/**
	 * Each wizard definition with the sequences its wizards start: Get Packs, library import, the
	 * JetBrains and MyEclipse bundles' own.
	 */
	@ParameterizedTest
	@CsvSource({ "com.privavik.pulse.tools.delivery.admin/src/main/resources/definitions/get-packs/installer.xml, oneinstall.admin.get.packs",
			"com.privavik.pulse.tools.delivery.admin/src/main/resources/definitions/library-import/installer.xml, oneinstall.admin.import.library oneinstall.admin.import.library.version",
			"com.privavik.pulse.tools.delivery.admin.jetbrains/src/main/resources/definitions/installer.xml, intellij.create.package",
			"com.privavik.pulse.tools.delivery.admin.myeclipse/src/main/resources/definitions/installer.xml, myeclipse.family.create.package myeclipse.change.package.pack" })
	void wizardsRunModulesAndProcessorsThatExist(String path, String sequenceIds) throws Exception {
		MInstallerInstance instance = new ConsoleSettings(settings, null).instance;
		instance.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(new File(path)));
		for (String sequenceId : sequenceIds.split(" ")) {
			assertWizard(instance, sequenceId);
		}
	}

	/** Counts its runs; stands for a wizard page the user goes through. */
	public static class Page extends Module {
		static int runs;

		@Override
		public SequenceResult run(RunDirection direction) {
			runs++;
			return SequenceResult.createNext();
		}
	}

	@Test
	void childMachineRunsTheSequenceItsWizardMergesAfterward() throws Exception {
		ConsoleSettings console = new ConsoleSettings(settings, null);
		SequenceMachine root = console.machine(console.instance.getPrimarySequence());

		// as a pack page does: the machine for the pack's create sequence, then the pack's definition
		ISequenceMachine child = root.newIsolatedChildMachine("pack.create");
		Path pack = Files.writeString(settings.resolve("pack.xml"), "<installer-definition><sequence id=\"pack.create\">"
				+ "<step id=\"a\"><run id=\"a\" module=\"" + Page.class.getName() + "\"/></step>"
				+ "<step id=\"b\"><run id=\"b\" module=\"" + Page.class.getName() + "\"/></step></sequence></installer-definition>");
		IBaseContextProvider context = InstallerContextProvider.createContext(child);
		context.scopedContext(null).getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(pack.toFile()));
		IContainer container = ComponentRegistry.getDefault().create("console", IContainer.class);
		Page.runs = 0;
		assertEquals(SequenceResult.SequenceResultType.NEXT, child.run(context, container).getType());
		assertEquals(2, Page.runs);
	}

	/** Stands for the page before the choice: the user goes on, and closes the wizard when back on it. */
	public static class Before extends Module {
		static int runs;

		@Override
		public SequenceResult run(RunDirection direction) {
			return runs++ == 0 ? SequenceResult.createNext() : SequenceResult.createBreak();
		}
	}

	/** Stands for the page after the choice: the user goes back from it, then closes the wizard. */
	public static class After extends Module {
		static int runs;

		@Override
		public SequenceResult run(RunDirection direction) {
			return runs++ == 0 ? SequenceResult.createBack() : SequenceResult.createBreak();
		}
	}

	/** Going back over the package choice of a secondary package, which shows no page, reaches the page before it. */
	@ParameterizedTest
	@ValueSource(classes = { ChooseEclipseStdPackageModule.class, ChooseJetBrainsPackageModule.class })
	void backPassesTheSkippedChoiceOfASecondaryPackage(Class<?> choose) throws Exception {
		ConsoleSettings console = new ConsoleSettings(settings, null);
		// as SecondaryDeliveryPackagesSection starts the pack's create sequence
		ISequenceMachine machine = console.machine(console.instance.getPrimarySequence()).newIsolatedChildMachine("create");
		IBaseContextProvider context = InstallerContextProvider.createContext(machine);
		SoftwarePackActionContainer container = new SoftwarePackActionContainer(new Shell(Display.getDefault()));
		context.setContainer(container);
		Path create = Files.writeString(settings.resolve("create.xml"), "<installer-definition><sequence id=\"create\">"
				+ "<step id=\"a\"><run id=\"a\" module=\"" + Before.class.getName() + "\"/></step>"
				+ "<step id=\"choose\"><run id=\"choose\" module=\"" + choose.getName() + "\"/></step>"
				+ "<step id=\"b\"><run id=\"b\" module=\"" + After.class.getName() + "\"/></step></sequence></installer-definition>");
		IScopedContextProvider scoped = context.scopedContext(container, new String[0]);
		scoped.getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(create.toFile()));
		scoped.getContext(SoftwarePackContext.class).setCreateSecondary(true);
		Before.runs = 0;
		After.runs = 0;
		try {
			machine.run(context, container);
		} finally {
			Display.getDefault().dispose();
		}
		assertEquals(2, Before.runs, "runs of the page before the choice");
	}

	/**
	 * Checks every sequence the wizard can reach from its first in the console's instance that its
	 * definition was merged into: each module and processor resolves to one, each on-id its module
	 * requires is redirected, and each redirect goes to a sequence of the instance.
	 */
	private static void assertWizard(MInstallerInstance instance, String sequenceId) {
		List<String> errors = new ArrayList<String>();
		check(instance, sequenceId, new HashSet<String>(), errors);
		if (!errors.isEmpty()) {
			fail(String.join("\n", errors));
		}
	}

	private static void check(MInstallerInstance instance, String sequenceId, Set<String> reached, List<String> errors) {
		if (!reached.add(sequenceId)) {
			return;
		}
		MSequence sequence = null;
		for (MSequence s : instance.getSequences()) {
			if (s.getId().equals(sequenceId)) {
				sequence = s;
			}
		}
		if (sequence == null) {
			errors.add("no sequence " + sequenceId);
			return;
		}
		ComponentRegistry registry = ComponentRegistry.getDefault();
		for (MStep step : sequence.getSteps()) {
			for (MRun run : step.getRuns()) {
				Set<String> redirected = new HashSet<String>();
				List<MOnRedirect> redirects = new ArrayList<MOnRedirect>();
				if (run.getOnRedirects() != null) {
					redirects.addAll(run.getOnRedirects());
				}
				if (run.getProcessors() != null) {
					for (MProcessor processor : run.getProcessors()) {
						kind(registry, processor.getId(), Processor.class, errors);
						if (processor.getOnRedirects() != null) {
							redirects.addAll(processor.getOnRedirects());
						}
					}
				}
				for (MOnRedirect redirect : redirects) {
					redirected.add(redirect.getId());
					if (redirect.getSequence() != null) {
						check(instance, redirect.getSequence(), reached, errors);
					}
				}
				Class<?> module = kind(registry, run.getModule(), Module.class, errors);
				ModuleOn on = module == null ? null : module.getAnnotation(ModuleOn.class);
				for (String required : on == null ? new String[0] : on.required()) {
					if (!redirected.contains(required)) {
						errors.add(sequenceId + ": " + run.getModule() + " needs on-id " + required);
					}
				}
			}
		}
	}

	private static Class<?> kind(ComponentRegistry registry, String id, Class<?> kind, List<String> errors) {
		try {
			Class<?> type = registry.resolve(id);
			if (kind.isAssignableFrom(type)) {
				return type;
			}
			errors.add(id + " is no " + kind.getSimpleName());
		} catch (IllegalArgumentException e) {
			errors.add(e.getMessage());
		}
		return null;
	}
}
