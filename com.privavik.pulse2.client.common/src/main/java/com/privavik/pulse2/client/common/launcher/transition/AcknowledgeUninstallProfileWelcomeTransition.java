/*
 * A transition marked not long-running that holds only its origin. Running it passes it to the
 * flow, which returns the next state or throws TransitionFailedException.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcknowledgeUninstallProfileWelcomeTransition extends AbstractTransition {
  public AcknowledgeUninstallProfileWelcomeTransition(LauncherFlow flow, State origin) {
      super(flow, origin, false);
  }

  public State transition(IProgressMonitor monitor) throws TransitionFailedException {
      return getFlow().transition(this, monitor);
  }
}
