/*
 * Runs a module's common processors in order without user interaction, printing progress lines to
 * standard output. A forward run stops at the first BREAK result. A JUMP to an on-identifier runs
 * that identifier's processors, taken from the processor or else its module, and a non-NEXT result
 * from any of them ends the whole run. An exception other than SequenceTerminated is recorded in
 * the unexpected-error context if that context is declared. The result then becomes a jump to
 * "fatal-error", or a break plus a console pointer to the installer log when no such target
 * exists.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

@ContainerConsumer(IContainer.class)
@ContextConsumer(IConfigurationContext.class)
@ConfigurationConsumer(UnattendedConsoleProgressKeys.class)
public class UnattendedConsoleProgressModule extends Module {

    /**
     * Shared monitor whose cancel state the loops below check before each processor.
     */
    private final ConsoleProgressMonitor monitorToUse;
    /**
     * Reloaded from getCommonProcessors on every forward run.
     */
    private List<Processor> processors;
    /**
     * Latest processor result, which run returns; it stays null if no processor ran.
     */
    private SequenceResult result = null;

    public UnattendedConsoleProgressModule() {
        this.monitorToUse = new ConsoleProgressMonitor();
    }

    @Override
    public SequenceResult run(final RunDirection direction) {

        // A backward run skips every processor and only reports a back step.
        if (RunDirection.BACKWARD == direction) {
            return SequenceResult.createBack();
        }

        this.processors = getCommonProcessors();
        // Cleared so a result left over from an earlier run is not returned.
        this.result = null;

        IConfigurationContext configurationContext = getContextProvider().getContext(
                IConfigurationContext.class);

        String processorClassSimpleName = null;
        try {

            // "Up to", because a BREAK or JUMP can end the loop before every processor runs.
            InstallLog.sequence().log(Level.INFO, "Running up to [{0}] processors", new Object[] { processors.size() });

            // The configured message is printed once; a processor's label derived from it is
            // printed only when it differs.
            String message = configurationContext.get(UnattendedConsoleProgressKeys.MESSAGE);
            System.out.println(message);
            ProcessorRunLabel: for (Processor processor : this.processors) {

                String labelDynamicValue = processor.getLabelForProgress(message);
                if (!message.equals(labelDynamicValue)) {
                    System.out.println(labelDynamicValue);
                }

                // Recorded before the processor runs so the catch block can name the class that
                // failed; it is still null if the failure comes before the loop.
                processorClassSimpleName = processor.getClass().getSimpleName();

                if (monitorToUse.isCanceled()) {
                    break;
                }

                InstallLog.sequence().log(Level.INFO, "Running processor [{0}]",
                        new Object[] { processor.getProcessorID() });
                System.out.println("Running [" + processor.getProcessorID() + "]");

                // Each processor gets a NullProgressMonitor, so its own progress reports are
                // discarded rather than printed.
                result = processor.run(new NullProgressMonitor());

                // A BREAK ends the sequence and is returned as is; a NEXT falls through to the
                // next processor.
                if (result.getType().equals(SequenceResult.SequenceResultType.BREAK)) {
                    break;
                }

                /*
                 * If a jump occured, run the processors given by the ID, then break out.
                 */
                if (result.getType() == SequenceResult.SequenceResultType.JUMP) {

                    ISequenceIdentifier id = result.getSequenceIdentifier();

                    InstallLog.sequence().log(Level.INFO, "Skipping remaining processors; received jump to {0}", id);

                    // A jump to any other kind of identifier ends the loop at once and returns the
                    // JUMP result.
                    if (id instanceof IOnIdentifier) {
                        IOnIdentifier onId = (IOnIdentifier) id;

                        // Handlers on the processor win; the module's handlers are asked only when
                        // the processor returns null for this identifier.
                        List<Processor> onProcessors = processor.getOnProcessors(onId.getOnIdentifier());
                        if (onProcessors == null) {
                            onProcessors = processor.getModule().getOnProcessors(onId.getOnIdentifier());
                        }
                        // With no handlers found, the loop ends and the JUMP result itself is
                        // returned.
                        if (monitorToUse.isCanceled() || onProcessors == null) {
                            break;
                        }

                        for (Processor onProcessor : onProcessors) {
                            if (monitorToUse.isCanceled()) {
                                break ProcessorRunLabel;
                            }

                            InstallLog.sequence().log(Level.INFO, "Running processor [{0}]", onProcessor.getProcessorID());
                            System.out.println("Running [" + onProcessor.getProcessorID() + "]");

                            SequenceResult onResult = onProcessor.run(new NullProgressMonitor());

                            // NEXT moves on to the next on-processor; any other type replaces the
                            // JUMP result and ends the whole run. If all return NEXT, the JUMP
                            // result is returned.
                            if (onResult.getType() != SequenceResult.SequenceResultType.NEXT) {
                                result = onResult;
                                break ProcessorRunLabel;
                            }
                        }
                        // After the on-processors finish, the remaining common processors are
                        // skipped.
                        break;
                    } else {
                        break;
                    }
                }
            }
            InstallLog.sequence().log(Level.INFO, "Finished running available processors", processors.size());
        } catch (SequenceTerminated e) {
            // Rethrown so that termination bypasses the generic error handling below.
            throw e;
        } catch (Exception e) {

            InstallLog.sequence().log(Level.WARNING, "Fatal error while processing procssor", e);

            IStatus status;
            // A CoreException already carries a status; any other exception is wrapped in an ERROR
            // status naming the processor class.
            if (e instanceof CoreException) {
                status = ((CoreException) e).getStatus();
            } else {
                status = new Status(IStatus.ERROR, "com.privavik.pulse.installer.module.cli",
                        "Unexpected error processing " + processorClassSimpleName, e);
            }

            try {
                IUnexpectedErrorContext errorContext = this.getContextProvider().getContext(
                        IUnexpectedErrorContext.class);
                errorContext.addError(status);
                errorContext.setFailurePoint("GeneralHandling");
                errorContext.setSimpleErrorDescription(status.getMessage());
            } catch (UndeclaredTypedContextException exception) {
                InstallLog.sequence().log(Level.WARNING, "Could not add error to IUnexpectedErrorContext as it was not consumed");
            }

            try {
                // Without a fatal-error target the run breaks, so the failure does not go on as
                // the last processor's result.
                this.result = createJumpResult("fatal-error");
            } catch (IllegalArgumentException ex1) {
                this.result = SequenceResult.createBreak();
                // well, there is no fatal-error in here...let's show a msg
                try {
                    // If fetching the log location throws IOException, the message is printed
                    // without the path.
                    String logFilePath = InstallLog.getLocationAndFlush().getAbsolutePath();
                    System.out
                            .println("An error occurred that could not be correctly handled; the details have been written to the installer log at: "
                                    + logFilePath);
                } catch (IOException ex2) {
                    System.out
                            .println("An error occurred that could not be correctly handled; the details have been written to the installer log.");
                }
            }
        }

        // With an empty processor list, this is null.
        return this.result;
    }

    /**
     * Console monitor: task and subtask names are printed as lines, work amounts are ignored, and
     * it never reports cancellation.
     */
    private static final class ConsoleProgressMonitor implements IProgressMonitor {

        public ConsoleProgressMonitor() {
        }

        @Override
        public void beginTask(String name, int totalWork) {
            System.out.println(name);
        }

        @Override
        public void done() {
            // NOOP
        }

        @Override
        public synchronized void internalWorked(double work) {
            // NOOP
        }

        @Override
        public boolean isCanceled() {
            // never canceled
            return false;
        }

        @Override
        public void setCanceled(boolean value) {
            // NOOP
        }

        @Override
        public void setTaskName(String name) {
            System.out.println(name);
        }

        @Override
        public synchronized void subTask(String name) {
            System.out.println(name);
        }

        @Override
        public synchronized void worked(int work) {
            // Forwards to internalWorked, which does nothing, so work counts print nothing.
            internalWorked(work);
        }

    }
}
