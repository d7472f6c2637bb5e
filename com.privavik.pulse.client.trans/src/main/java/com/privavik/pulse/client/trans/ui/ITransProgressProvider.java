/*
 * Supplies a new ITransProgressMonitor when asked through newProgressMonitor.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;

public interface ITransProgressProvider {
	public ITransProgressMonitor newProgressMonitor();
}
