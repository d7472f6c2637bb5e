/* Small stand-in for Workspace Mechanic, which no registry serves; written from its callers in this repository. */
package com.google.eclipse.mechanic;

/** A workspace task; task classes implement it and have a public no-argument constructor. */
public interface Task {

	String getTitle();
}
