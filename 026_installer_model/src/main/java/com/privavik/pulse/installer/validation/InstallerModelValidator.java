package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Checks an installer instance file: it must be a valid instance, and every sequence that it
 * starts with or redirects to must be one of its sequences.
 */
public class InstallerModelValidator {

	private static final String PLUGIN_ID = "com.privavik.pulse.installer.validation";

	public IStatus validateInstance(File installerFile, String targetName, String installerId, Set<String> requiredUnits,
			Set<String> optionalUnits, Set<String> productVariables, Set<String> resourceFiles, Set<String> taskFiles)
			throws Exception {
		MInstallerInstance instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(installerFile);
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Installer [" + installerId + "] of target [" + targetName + "]", null);
		Set<String> ids = new HashSet<String>();
		if (instance.getSequences() != null) {
			for (MSequence sequence : instance.getSequences()) {
				ids.add(sequence.getId());
			}
		}
		check(result, ids, instance.getPrimarySequence(), "primary sequence");
		check(result, ids, instance.getUndoSequence(), "undo sequence");
		check(result, ids, instance.getIncompleteDownloadSequence(), "incomplete download sequence");
		if (instance.getUnattended() != null) {
			check(result, ids, instance.getUnattended().getPrimarySequence(), "unattended sequence");
		}
		if (instance.getSequences() != null) {
			for (MSequence sequence : instance.getSequences()) {
				for (MStep step : sequence.getSteps() != null ? sequence.getSteps() : Collections.<MStep>emptyList()) {
					for (MRun run : step.getRuns() != null ? step.getRuns() : Collections.<MRun>emptyList()) {
						checkRedirects(result, ids, run.getOnRedirects(), sequence);
						if (run.getProcessors() != null) {
							for (MProcessor processor : run.getProcessors()) {
								checkRedirects(result, ids, processor.getOnRedirects(), sequence);
							}
						}
					}
				}
			}
		}
		return result;
	}

	private static void checkRedirects(MultiStatus result, Set<String> ids, SortedSet<MOnRedirect> redirects, MSequence sequence) {
		if (redirects != null) {
			for (MOnRedirect redirect : redirects) {
				check(result, ids, redirect.getSequence(), "target of [" + redirect.getId() + "] in sequence [" + sequence.getId() + "]");
			}
		}
	}

	private static void check(MultiStatus result, Set<String> ids, String id, String what) {
		if (id != null && !ids.contains(id)) {
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, "Unknown " + what + ": " + id));
		}
	}
}
