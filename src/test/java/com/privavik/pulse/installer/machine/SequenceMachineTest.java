/*
 * Builds sequences of steps, each running one module over its processors, and runs them in
 * SequenceMachine with the console container in unattended mode. The steps come either from
 * SequenceDefinitions' builder calls or from an MInstallerInstance model. The run helper puts the
 * console texts into the session's configuration, sets the delivery package and writes a response
 * file. It also captures System.out, so each test can assert on what the modules printed as well
 * as on the SequenceResult type. The test processors keep their counters in static fields and are
 * registered by id in the shared default ComponentRegistry, so tests reset the counters before
 * each run.
 */
package com.privavik.pulse.installer.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.container.cli.base.BaseConsoleContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.MActionType;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.cli.progress.RemoteInvocation;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.ComponentRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.xml.sax.InputSource;

/**
 * Runs the console modules of com.privavik.pulse.installer.module.cli and the JetBrains processors of
 * com.privavik.pulse.installer.processor.offline.delivery.jetbrains, named by id (in sequence definitions or an installer
 * instance), in the console container of com.privavik.pulse.installer.container.cli.
 */
class SequenceMachineTest {

	/**
	 * JUnit gives each test a fresh folder; run writes the response file into it and the macOS
	 * test builds its app layout there.
	 */
	@TempDir
	File dir;

	/** Stands for a user who presses Back once. */
	public static class BackOnce extends Processor {
		/**
		 * Static because the registry is given the class, not an instance; tests set it before a
		 * run, 0 to go Back once and 1 to go on at once.
		 */
		static int runs;

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			// The first call, with runs at 0, answers Back and leaves runs at 1; every later call
			// answers Next. Set to 1 beforehand, the first call already gives Next.
			return runs++ == 0 ? SequenceResult.createBack() : SequenceResult.createNext();
		}
	}

	/** Jumps to an on-id that redirects to no sequence, i.e. on to the next step. */
	public static class JumpOn extends Processor {
		/**
		 * Counts how often the jumping step ran, including a run again after Back.
		 */
		static int runs;

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			runs++;
			// Needs the step to declare an on-redirect with the id "on"; otherwise the jump has
			// nowhere to go.
			return createJumpResult("on");
		}
	}

	/** Throws, as a processor without error handling of its own may. */
	public static class Fails extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			// Unchecked, so it leaves run; the tests check that the sequence then ends with BREAK
			// unless a fatal-error redirect takes over.
			throw new IllegalStateException("failed");
		}
	}

	/**
	 * Runs the machine to its end and returns everything printed to System.out; the SequenceResult
	 * goes into result[0], so a caller gets both outputs. A null deliveryPackage is set as the
	 * context's package as it stands.
	 */
	private String run(SequenceMachine machine, BundledDeliveryPackage deliveryPackage, SequenceResult[] result) throws Exception {
		// Texts the console modules print, which the assertions match literally, e.g. "Finished",
		// "Code: 0" and "Result file:".
		Map<String, String> values = new HashMap<String, String>();
		values.put("unattended.console.progress.message", "Installing");
		values.put("unattended.console.result.message", "Finished");
		values.put("unattended.console.result.code", "Code:");
		values.put("unattended.console.result.description", "Description:");
		values.put("unattended.console.result.error", "Error:");
		values.put("unattended.console.result.file.location", "Result file:");
		values.put("unattended.console.result.support.bundle.location", "Support bundle:");
		values.put("unattended.result.code", "0");
		machine.getSessionContext().putContext(IConfigurationContext.class,
				new ConfigurationContextImpl(values, new HashMap<String, String>(), null));
		IBaseContextProvider context = InstallerContextProvider.createContext(machine);
		context.scopedContext(null).getContext(IDeliveryPackageMetaContext.class).setPackage(deliveryPackage);
		File responses = new File(dir, "unattended.properties");
		// The response file sets result.file, which the result module prints as "Result file:
		// out.txt".
		Files.write(responses.toPath(), "result.file=out.txt\n".getBytes("UTF-8"));
		// The registry id "console" must create a BaseConsoleContainer, or the cast fails.
		BaseConsoleContainer container = (BaseConsoleContainer) ComponentRegistry.getDefault().create("console", Object.class);
		container.setUnattended(true, responses);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer; the finally puts it back even if the machine throws,
		// or later tests would print into this buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			result[0] = machine.run(context, container);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private static BundledDeliveryPackage deliveryPackage() throws Exception {
		// Each call gets a package with its own guid.
		String xml = "<delivery-package guid='test-" + UUID.randomUUID() + "'/>";
		return BundledDeliveryPackage.fromXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	@Test
	void runsForwardBackJumpAndBranch() throws Exception {
		// Path: main/confirm closes, then main/check finds nothing installed and jumps to install.
		// There welcome and prepare run, then review answers Back, so prepare runs again before
		// review goes on. Next, options reports up to date and branches into report, whose result
		// module prints the summary, and the run still ends with NEXT.
		SequenceDefinitions d = new SequenceDefinitions();
		d.addStep("main", "confirm").addRun("cli.close");
		SequenceDefinitions.Component check = d.addStep("main", "check").addRun("cli.progress.unattended");
		check.addProcessor("jetbrains.check.existing.install");
		check.on("not-installed", SequenceDefinitions.ACTION_JUMP, "install");
		d.addStep("install", "welcome").addRun("cli.close");
		d.addStep("install", "prepare").addRun("cli.progress.unattended").addProcessor("jetbrains.check.package.lock");
		d.addStep("install", "review").addRun("cli.progress.unattended").addProcessor("back-once");
		SequenceDefinitions.Component options = d.addStep("install", "options").addRun("cli.progress.unattended");
		options.addProcessor("jetbrains.check.install.options");
		options.on("up-to-date", SequenceDefinitions.ACTION_BRANCH, "report");
		d.addStep("report", "summary").addRun("cli.result.unattended");
		d.addStep("install", "done").addRun("cli.close");

		ComponentRegistry registry = ComponentRegistry.getDefault();
		registry.register("back-once", BackOnce.class);
		// Reset because the counter is static and another test may have left it at 1 or 2.
		BackOnce.runs = 0;
		SequenceResult[] result = new SequenceResult[1];
		String out = run(new SequenceMachine(d, registry, "main"), deliveryPackage(), result);

		assertEquals(SequenceResultType.NEXT, result[0].getType(), out);
		// not installed: jump to "install"; Back at "review" runs "prepare" backward and forward again
		assertEquals(2, out.split("Running \\[jetbrains.check.package.lock\\]", -1).length - 1, out);
		assertEquals(2, out.split("Running \\[back-once\\]", -1).length - 1, out);
		// up to date: "report" runs as a branch and shows the result
		assertTrue(out.contains("Running [jetbrains.check.install.options]") && out.contains("Finished\nCode: 0\n"), out);
		assertTrue(out.contains("Result file: out.txt"), out);
	}

	@Test
	void backAfterJumpToNextStepReturnsToTheJumpingStep() throws Exception {
		SequenceDefinitions d = new SequenceDefinitions();
		SequenceDefinitions.Component jump = d.addStep("main", "jump").addRun("cli.progress.unattended");
		jump.addProcessor("jump-on");
		// A jump whose target sequence is null goes on to the next step of the same sequence.
		jump.on("on", SequenceDefinitions.ACTION_JUMP, null);
		d.addStep("main", "review").addRun("cli.progress.unattended").addProcessor("back-once");
		ComponentRegistry registry = ComponentRegistry.getDefault();
		registry.register("jump-on", JumpOn.class);
		registry.register("back-once", BackOnce.class);
		// BackOnce goes back on its first run, so the jump step runs again; JumpOn.runs reaching 2
		// shows that Back returned to the jumping step.
		JumpOn.runs = BackOnce.runs = 0;
		SequenceResult[] result = new SequenceResult[1];
		String out = run(new SequenceMachine(d, registry, "main"), null, result);
		assertEquals(2, JumpOn.runs, out);
	}

	/**
	 * Appends to step a run of the given module, with one MProcessor per id, and returns it so
	 * that redirects can be added later.
	 */
	private static MRun run(MStep step, String module, String... processors) {
		MRun run = new MRun();
		run.setModule(module);
		run.setProcessors(new ArrayList<MProcessor>());
		for (String id : processors) {
			MProcessor processor = new MProcessor();
			processor.setId(id);
			run.getProcessors().add(processor);
		}
		step.getRuns().add(run);
		return run;
	}

	private static MStep step(MSequence sequence, String name) {
		MStep step = new MStep();
		step.setName(name);
		step.setRuns(new ArrayList<MRun>());
		sequence.getSteps().add(step);
		return step;
	}

	private static MSequence sequence(MInstallerInstance instance, String id) {
		MSequence sequence = new MSequence();
		sequence.setId(id);
		sequence.setSteps(new ArrayList<MStep>());
		instance.getSequences().add(sequence);
		return sequence;
	}

	@Test
	void failedProcessorBreaksOrJumpsToFatalError() throws Exception {
		MInstallerInstance instance = new MInstallerInstance();
		// A TreeSet without a comparator needs MSequence to be Comparable and orders sequences by
		// that comparison, not by when they were added.
		instance.setSequences(new TreeSet<MSequence>());
		MSequence main = sequence(instance, "main");
		MRun check = run(step(main, "check"), "cli.progress.unattended", "jetbrains.check.existing.install");
		// The step named never must not be reached; the absence of "Finished" below shows that the
		// break stopped before it.
		run(step(main, "never"), "cli.result.unattended");
		SequenceResult[] result = new SequenceResult[1];
		// no package: the processor fails and, without a fatal-error redirect, breaks the sequence
		String out = run(new SequenceMachine(SequenceDefinitions.fromModel(instance), ComponentRegistry.getDefault(), "main"), null,
				result);
		assertEquals(SequenceResultType.BREAK, result[0].getType(), out);
		assertTrue(out.contains("Running [jetbrains.check.existing.install]") && !out.contains("Finished"), out);

		// Second run of the same model: a JUMP on fatal-error to the sequence "failed", whose
		// report step runs the result module, turns the failure into NEXT and prints the error
		// text.
		MOnRedirect fatal = new MOnRedirect();
		fatal.setId("fatal-error");
		fatal.setActionType(MActionType.JUMP);
		fatal.setSequence("failed");
		check.setOnRedirects(new TreeSet<MOnRedirect>(Collections.singleton(fatal)));
		run(step(sequence(instance, "failed"), "report"), "cli.result.unattended");
		out = run(new SequenceMachine(SequenceDefinitions.fromModel(instance), ComponentRegistry.getDefault(), "main"), null, result);
		assertEquals(SequenceResultType.NEXT, result[0].getType(), out);
		assertTrue(out.contains("Error: Unexpected error in DeliveryCheckExistingJetBrainsPackageInstallProcessor"), out);
	}

	/** On macOS a bundled runtime that lacks the library under jli keeps the launcher library it has. */
	@Test
	void prepareLaunchWithoutJliSourceKeepsLauncherLibrary() throws Exception {
		// A macOS app bundle layout under the folder the fake profile returns; the one-byte file
		// is the launcher library that must survive the step.
		File library = new File(dir, "Eclipse.app/Contents/jre/jdk/Contents/MacOS/libjli.dylib");
		library.getParentFile().mkdirs();
		Files.write(library.toPath(), new byte[] { 1 });
		// Every getProperty call on this profile returns the temp folder, and every other method
		// returns null.
		IProfile profile = (IProfile) Proxy.newProxyInstance(IProfile.class.getClassLoader(), new Class<?>[] { IProfile.class },
				(proxy, method, args) -> "getProperty".equals(method.getName()) ? dir.getPath() : null);
		SequenceDefinitions d = new SequenceDefinitions();
		d.addStep("main", "launch").addRun("cli.progress.unattended").addProcessor("jetbrains.prepare.launch");
		SequenceMachine machine = new SequenceMachine(d, ComponentRegistry.getDefault(), "main");
		machine.getSessionContext().scopedContext(null).getContext(IProfileP2Context.class).setProfile(profile);
		// An OSGi framework with osgi.os set to macosx, with the Eclipse runtime started on it, so
		// the processor takes its macOS path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, new File(dir, "osgi").getPath(), "osgi.os", "macosx"));
		framework.init();
		InternalPlatform.getDefault().start(framework.getBundleContext());
		try {
			String out = run(machine, null, new SequenceResult[1]);
			assertTrue(library.exists(), out);
		} finally {
			InternalPlatform.getDefault().stop(framework.getBundleContext());
			framework.stop();
			framework.waitForStop(60000);
		}
	}

	/** A processor that throws after one that went on ends the sequence when no fatal-error redirect is there. */
	@Test
	void throwingProcessorWithoutFatalErrorRedirectBreaks() throws Exception {
		SequenceResult[] result = new SequenceResult[1];
		// No package again; the first processor goes on and Fails then throws inside the same
		// step.
		String out = run(workThatFailsAfterOneProcessor("cli.progress.unattended"), null, result);
		assertEquals(SequenceResultType.BREAK, result[0].getType(), out);
		assertTrue(out.contains("Running [fails]") && !out.contains("Finished"), out);
	}

	/** The same in the progress module of a remote invocation, whose parent listens on a port of 127.0.0.1. */
	@Test
	void throwingProcessorInRemoteProgressBreaks() throws Exception {
		SequenceResult[] result = new SequenceResult[1];
		String out;
		// Port 0 picks a free loopback port, and the system property hands it to the remote
		// progress module; the test only listens and never accepts.
		try (ServerSocket parent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("oneinstall.remote.invocation.port", Integer.toString(parent.getLocalPort()));
			out = run(workThatFailsAfterOneProcessor("cli.progress.remote"), null, result);
			// Takes RemoteInvocation's handler off the root logger again, so it does not stay
			// there for later tests.
			Logger.getLogger("").removeHandler(RemoteInvocation.instance());
		}
		assertEquals(SequenceResultType.BREAK, result[0].getType(), out);
		assertTrue(!out.contains("Finished"), out);
	}

	/** A work step run by the given progress module whose second processor throws, then a result step. */
	private static SequenceMachine workThatFailsAfterOneProcessor(String progressModule) {
		SequenceDefinitions d = new SequenceDefinitions();
		SequenceDefinitions.Component work = d.addStep("main", "work").addRun(progressModule);
		work.addProcessor("back-once");
		work.addProcessor("fails");
		d.addStep("main", "result").addRun("cli.result.unattended");
		ComponentRegistry registry = ComponentRegistry.getDefault();
		registry.register("back-once", BackOnce.class);
		registry.register("fails", Fails.class);
		// Set to 1, not 0, so the first processor answers Next and the step goes on to Fails.
		BackOnce.runs = 1;
		return new SequenceMachine(d, registry, "main");
	}
}
