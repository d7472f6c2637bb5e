/*
 * Installer processor step that starts the console's startup services synchronously and then
 * always moves the sequence on to the next step.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;

import org.eclipse.core.runtime.IProgressMonitor;

public class AdminConsoleInitializeClientProcessor extends Processor {

  public AdminConsoleInitializeClientProcessor() {}

  @Override
  public SequenceResult run(IProgressMonitor monitor) {
    ConsoleStartupServices.getInstance().startup();
    return SequenceResult.createNext();
  }

}
