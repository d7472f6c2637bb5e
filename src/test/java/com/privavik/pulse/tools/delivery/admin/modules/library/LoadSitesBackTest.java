package com.privavik.pulse.tools.delivery.admin.modules.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.Controls;
import com.privavik.pulse.tools.delivery.admin.container.LibraryVersionImportContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load step of a library wizard, run in its container as the console runs the wizard: a load
 * that the user leaves with "< Back" ends the step, its next processor does not run, and the wizard
 * is back on its Sites page; the import step shows its own texts. Needs a display: run under Xvfb
 * with DISPLAY set.
 */
class LoadSitesBackTest {

	/** Stands for the Sites page: the user goes on, and closes the wizard when it is back. */
	public static class Sites extends Module {
		static int runs;

		@Override
		public SequenceResult run(RunDirection direction) {
			return runs++ == 0 ? SequenceResult.createNext() : SequenceResult.createBreak();
		}
	}

	/** Stands for the load that the user left with "< Back" on the Network Problem page. */
	public static class LoadBack extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			return SequenceResult.createBack();
		}
	}

	/** Stands for the step's next processor. */
	public static class Verify extends Processor {
		static int runs;

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			runs++;
			return SequenceResult.createNext();
		}
	}

	/** Stands for the import: notes the texts of the page that its step shows. */
	public static class Import extends Processor {
		static final List<String> texts = new ArrayList<String>();

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					for (TransLabel label : Controls.findAll(shell, TransLabel.class)) {
						texts.add(label.getText());
					}
				}
			});
			return SequenceResult.createNext();
		}
	}

	@Test
	void importStepShowsTheImportTexts(@TempDir Path settings) throws Exception {
		ConsoleSettings console = new ConsoleSettings(settings, null);
		ISequenceMachine machine = console.machine(console.instance.getPrimarySequence()).newIsolatedChildMachine("wizard");
		IBaseContextProvider context = InstallerContextProvider.createContext(machine);
		LibraryVersionImportContainer container = new LibraryVersionImportContainer(new Shell(Display.getDefault()));
		Path wizard = Files.writeString(settings.resolve("wizard.xml"), "<installer-definition><sequence id=\"wizard\">"
				+ "<step id=\"import\"><run id=\"import\" module=\"" + StartLibraryVersionImportProgressModule.class.getName() + "\">"
				+ "<processor id=\"" + Import.class.getName() + "\"/></run></step></sequence></installer-definition>");
		context.scopedContext(container).getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(wizard.toFile()));
		Import.texts.clear();
		try {
			machine.run(context, container);
		} finally {
			Display.getDefault().dispose();
		}

		assertEquals(List.of("Importing the Library", "The library version is being prepared and sent to the server.",
				"Importing the library version..."), Import.texts);
	}

	@Test
	void backFromTheLoadReturnsToTheSitesWithoutTheNextProcessor(@TempDir Path settings) throws Exception {
		ConsoleSettings console = new ConsoleSettings(settings, null);
		// as AbstractImportLibraryVersionAction does
		ISequenceMachine machine = console.machine(console.instance.getPrimarySequence()).newIsolatedChildMachine("wizard");
		IBaseContextProvider context = InstallerContextProvider.createContext(machine);
		LibraryVersionImportContainer container = new LibraryVersionImportContainer(new Shell(Display.getDefault()));
		Path wizard = Files.writeString(settings.resolve("wizard.xml"), "<installer-definition><sequence id=\"wizard\">"
				+ "<step id=\"source\"><run id=\"source\" module=\"" + Sites.class.getName() + "\"/></step>"
				+ "<step id=\"load\"><run id=\"load\" module=\"" + LoadSitesProgressModule.class.getName() + "\">"
				+ "<processor id=\"" + LoadBack.class.getName() + "\"/><processor id=\"" + Verify.class.getName() + "\"/>"
				+ "</run></step></sequence></installer-definition>");
		context.scopedContext(container).getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(wizard.toFile()));
		Sites.runs = 0;
		Verify.runs = 0;
		try {
			machine.run(context, container);
		} finally {
			Display.getDefault().dispose();
		}

		assertEquals(0, Verify.runs, "runs of the next processor");
		assertEquals(2, Sites.runs, "runs of the Sites page");
	}
}
