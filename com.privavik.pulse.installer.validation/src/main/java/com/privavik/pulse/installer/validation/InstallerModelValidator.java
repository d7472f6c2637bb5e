/*
 * Validates one installer instance in a fixed order. It unmarshals the instance, checks the start
 * sequence references, collects keys from the container and the reachable sequences, reports
 * required keys that no one supplies, and finally checks the redirect targets in every sequence.
 * All problems go into one MultiStatus rather than stopping at the first, while unmarshalling
 * failures escape as exceptions. The caller's consumedKeys and consumedSequences sets are filled
 * as a side effect.
 */
package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.runtime.ComponentRegistry;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Checks an installer instance file: it must be a valid instance, and every sequence that it
 * starts with or redirects to must be one of its sequences. The configuration keys that its
 * container and the modules and processors of those sequences consume (the key sets of their
 * ConfigurationConsumer) and the sequences reached are added to the given sets; a required key
 * that neither the configuration nor the builder supplies is an error.
 */
public class InstallerModelValidator {

	/**
	 * Plugin id stamped on every status this validator creates.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse.installer.validation";

	/**
	 * builderKeys and builderConstKeys count as supplied alongside configuration values;
	 * consumedKeys and consumedSequences are only added to, never cleared, so results from several
	 * calls accumulate in them.
	 */
	public IStatus validateInstance(File installerFile, String targetName, String installerId, Set<String> builderKeys,
			Set<String> builderConstKeys, Set<String> consumedKeys, Set<String> consumedPropertyKeys, Set<String> consumedSequences)
			throws Exception {
		MInstallerInstance instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(installerFile);
		// The MultiStatus takes the highest severity of the children added, so it turns to ERROR
		// as soon as any check adds an error.
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Installer [" + installerId + "] of target [" + targetName + "]", null);
		// Known sequence ids, used by every reference check below.
		Set<String> ids = new HashSet<String>();
		if (instance.getSequences() != null) {
			for (MSequence sequence : instance.getSequences()) {
				ids.add(sequence.getId());
			}
		}
		// A null reference is not reported, so only ids that are set but unknown become errors.
		check(result, ids, instance.getPrimarySequence(), "primary sequence");
		check(result, ids, instance.getUndoSequence(), "undo sequence");
		check(result, ids, instance.getIncompleteDownloadSequence(), "incomplete download sequence");
		if (instance.getUnattended() != null) {
			check(result, ids, instance.getUnattended().getPrimarySequence(), "unattended sequence");
		}
		// Id index that reach uses to turn redirect targets into sequence objects.
		Map<String, MSequence> byId = new HashMap<String, MSequence>();
		if (instance.getSequences() != null) {
			for (MSequence sequence : instance.getSequences()) {
				byId.put(sequence.getId(), sequence);
			}
		}
		ComponentRegistry components = ComponentRegistry.getDefault();
		// Keys by name; a name bound again by a later component replaces the earlier Key through
		// putAll.
		Map<String, Key> keys = new HashMap<String, Key>();
		// The container contributes keys even though it belongs to no sequence.
		consume(result, components, instance.getContainer(), keys);
		// A null id, such as when there are no unattended settings, is skipped inside reach; an
		// unknown start id reaches nothing and has already been reported above.
		for (String id : new String[] { instance.getPrimarySequence(), instance.getUndoSequence(),
				instance.getIncompleteDownloadSequence(),
				instance.getUnattended() != null ? instance.getUnattended().getPrimarySequence() : null }) {
			reach(result, components, byId, id, consumedSequences, keys);
		}
		// Every consumed key name is reported here, whether required or not.
		consumedKeys.addAll(keys.keySet());
		// Copied so that the caller's builder sets are not modified.
		Set<String> supplied = new HashSet<String>(builderKeys);
		supplied.addAll(builderConstKeys);
		if (instance.getConfiguration() != null) {
			for (MConfiguration configuration : instance.getConfiguration()) {
				if (configuration.getValues() != null) {
					// Only the key matters here; a configuration value supplies its key whatever
					// its value.
					for (MKeyedValue value : configuration.getValues()) {
						supplied.add(value.getKey());
					}
				}
			}
		}
		// For example, a required key consumed by a module but found neither in the builder sets
		// nor in any configuration value yields "Missing configuration key: " followed by its
		// name.
		for (Key key : keys.values()) {
			if (key.isRequired() && !supplied.contains(key.getName())) {
				result.add(new Status(IStatus.ERROR, PLUGIN_ID, "Missing configuration key: " + key.getName()));
			}
		}
		// Redirects are checked in every sequence, reachable or not, while key collection followed
		// only the reachable ones.
		if (instance.getSequences() != null) {
			for (MSequence sequence : instance.getSequences()) {
				// Null step or run lists are read as empty.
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

	/**
	 * Adds the sequence and every sequence that its runs redirect to, with the keys that their
	 * modules and processors consume.
	 */
	private static void reach(MultiStatus result, ComponentRegistry components, Map<String, MSequence> byId, String id,
			Set<String> reached, Map<String, Key> keys) {
		// Null or unknown ids give no sequence and so are never added to reached.
		MSequence sequence = id != null ? byId.get(id) : null;
		// reached.add returns false for an id seen before, which stops redirect cycles such as A
		// to B and back to A; a known sequence without steps is still recorded as reached.
		if (sequence == null || !reached.add(id) || sequence.getSteps() == null) {
			return;
		}
		for (MStep step : sequence.getSteps()) {
			for (MRun run : step.getRuns() != null ? step.getRuns() : Collections.<MRun>emptyList()) {
				// The walk is depth first: a run's redirect sequences are walked fully before its
				// processors are consumed, and since later bindings replace earlier ones, this
				// order decides which Key is kept for a name bound twice.
				consume(result, components, run.getModule(), keys);
				if (run.getOnRedirects() != null) {
					for (MOnRedirect redirect : run.getOnRedirects()) {
						reach(result, components, byId, redirect.getSequence(), reached, keys);
					}
				}
				if (run.getProcessors() != null) {
					for (MProcessor processor : run.getProcessors()) {
						consume(result, components, processor.getId(), keys);
						if (processor.getOnRedirects() != null) {
							for (MOnRedirect redirect : processor.getOnRedirects()) {
								reach(result, components, byId, redirect.getSequence(), reached, keys);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Walks from the resolved class up through its superclasses, so a ConfigurationConsumer on a
	 * base class also contributes keys. An id that the registry rejects with
	 * IllegalArgumentException becomes an error status instead of aborting validation.
	 */
	private static void consume(MultiStatus result, ComponentRegistry components, String id, Map<String, Key> keys) {
		if (id == null) {
			return;
		}
		try {
			// The loop ends after Object, whose superclass is null; if resolve returns null,
			// nothing is consumed.
			for (Class<?> type = components.resolve(id); type != null; type = type.getSuperclass()) {
				ConfigurationConsumer consumer = type.getAnnotation(ConfigurationConsumer.class);
				if (consumer != null) {
					// Each key-set class named by the annotation is bound; later ones replace
					// same-named keys of earlier ones.
					for (Class<?> keySet : consumer.value()) {
						keys.putAll(Key.bind(keySet));
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// The registry's message becomes the status text, and the remaining components are
			// still processed.
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage()));
		}
	}

	/**
	 * The label names the redirect and its enclosing sequence, e.g. redirect r1 in sequence main
	 * pointing at other gives "Unknown target of [r1] in sequence [main]: other".
	 */
	private static void checkRedirects(MultiStatus result, Set<String> ids, SortedSet<MOnRedirect> redirects, MSequence sequence) {
		if (redirects != null) {
			for (MOnRedirect redirect : redirects) {
				check(result, ids, redirect.getSequence(), "target of [" + redirect.getId() + "] in sequence [" + sequence.getId() + "]");
			}
		}
	}

	/**
	 * For example, id "setup" absent from ids with what "primary sequence" adds "Unknown primary
	 * sequence: setup"; a null id adds nothing.
	 */
	private static void check(MultiStatus result, Set<String> ids, String id, String what) {
		if (id != null && !ids.contains(id)) {
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, "Unknown " + what + ": " + id));
		}
	}
}
