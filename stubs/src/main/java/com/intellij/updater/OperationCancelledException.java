/* Small stand-in for the IntelliJ updater, which no registry serves; written from its callers in this repository. */
package com.intellij.updater;

/** Thrown by {@link UpdaterUI#checkCancelled()} when the user stopped the update. */
public class OperationCancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
