/*
 * p2 phase base class that does its work only in completePhase and passes it to completeOnInstall
 * or completeOnUndo according to the isInstalling flag. getActions gives a RunOncePerPhaseOperand
 * one CheckInstallAction, whose execute sets the flag and whose undo clears it. That action must
 * therefore run before completePhase for the flag to match the direction of the operation. The
 * flag starts false, so if no such operand passes through the phase, completeOnUndo runs.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.RunOncePerPhaseOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

public abstract class OnInstallOnlyPhase extends Phase {
	private static final Logger log = Logger.getLogger(OnInstallOnlyPhase.class.getName()); 
	
	protected boolean isInstalling;

	public OnInstallOnlyPhase(String name, int initialWeight) {
		super(name, initialWeight);
		
		// Pre- and main-perform get no work units, so all 1000 progress units go to completePhase.
		prePerformWork = 0;
		mainPerformWork = 0;
		postPerformWork = 1000;
	}

	@Override
	protected List<ProvisioningAction> getActions(final Operand operand) {
		// For any other operand the result is null, so that operand gets no actions in this phase.
		List<ProvisioningAction> result = null;
		if (operand instanceof RunOncePerPhaseOperand) {
			result = new ArrayList<ProvisioningAction>();
			result.add(new CheckInstallAction());
		}
		
		return result;
	}

	/**
	 * Final, so subclasses choose their behaviour only by overriding completeOnInstall and
	 * completeOnUndo; the finish message is logged even when those throw.
	 */
	@Override
	protected final IStatus completePhase(IProgressMonitor monitor, IProfile profile,
			Map parameters) {
		log.log(Level.INFO, "Starting phase [{0}]", getClass().getSimpleName());
		try {
			if (isInstalling) {
				return completeOnInstall(monitor, profile, parameters);
			}
			return completeOnUndo(monitor, profile, parameters);
		} finally {
			log.log(Level.INFO, "Finished phase [{0}]", getClass().getSimpleName());
		}
	}

	protected IStatus completeOnUndo(IProgressMonitor monitor, IProfile profile, Map parameters) {
		return Status.OK_STATUS;
	}

	abstract protected IStatus completeOnInstall(IProgressMonitor monitor, IProfile profile,
			Map parameters);
	
	final class CheckInstallAction extends ProvisioningAction {
		public IStatus execute(Map parameters) {
			isInstalling = true;
			return Status.OK_STATUS;
		}

		public IStatus undo(Map parameters) {
			isInstalling = false;
			return Status.OK_STATUS;
		}
	}

}
