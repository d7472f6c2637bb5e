/* Small stand-in for the IntelliJ updater, which no registry serves; written from its callers in this repository. */
package com.intellij.updater;

import java.util.List;
import java.util.Map;

/** Reports the progress of {@link Runner#doInstall(UpdaterUI, String)} and asks about conflicts. */
public interface UpdaterUI {

	void startProcess(String title);

	void setProgress(int percentage);

	void setProgressIndeterminate();

	void setStatus(String status);

	void showError(Throwable e);

	void checkCancelled() throws OperationCancelledException;

	/** The answer per {@link ValidationResult#path}; a path left out counts as {@link ValidationResult.Option#NONE}. */
	Map<String, ValidationResult.Option> askUser(List<ValidationResult> validationResults);
}
