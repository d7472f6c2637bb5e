/*
 * A progress monitor that ignores everything, including the overall title and requests to hide
 * details.
 */
package com.privavik.pulse.client.common.widgets;

import org.eclipse.core.runtime.NullProgressMonitor;

public class NullTransProgressMonitor extends NullProgressMonitor implements ITransProgressMonitor {
	public void setOverallTitle(String title) {
	}

	public void hideDetails() {
	}
}
