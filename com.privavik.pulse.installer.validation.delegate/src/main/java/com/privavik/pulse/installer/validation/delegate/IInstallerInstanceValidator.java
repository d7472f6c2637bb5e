package com.privavik.pulse.installer.validation.delegate;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Contract for checking an installer instance against the workspace. Ordinary validation problems
 * come back in the returned IStatus, while thrown exceptions signal unexpected failures, so
 * callers must handle both paths. Each id set is passed separately from the matching set of user
 * selections.
 */
public interface IInstallerInstanceValidator {

	/**
	 * Validates that the user-specified values for an installer match the
	 * specifications in the workspace, and that all the user selected features
	 * can be installed.
	 * 
	 * @param instanceDir
	 *            Directory the instance will be placed in
	 * @param instanceID
	 *            Unique id for the instance.
	 * @param instanceVersion
	 *            Version for the instance.
	 * @param prereqIds
	 *            Set of prereq ids.
	 * @param prereqSelections
	 *            Set of ids for selected prereqs.
	 * @param unsupportedConfigurations
	 *            Set of ids for config setting that conflict.
	 * @param requiredFeatureIds
	 *            Set of ids for required features.
	 * @param optionalFeatureSelections
	 *            Set of ids for selected optional features.
	 * @return Status with validation errors
	 * @throws Exception
	 *             If there was an unexpected error
	 */
	IStatus validateInstance(File instanceDir, String instanceID,
			String instanceVersion, Set<String> prereqIds,
			Set<String> prereqSelections,
			Set<String> unsupportedConfigurations,
			Set<String> requiredFeatureIds,
			Set<String> optionalFeatureSelections) throws Exception;
}
