package com.privavik.pulse.client.common.widgets;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress monitor shown in the trans widgets, with an overall title above the task name.
 */
public interface ITransProgressMonitor extends IProgressMonitor {
	public void setOverallTitle(String title);

	/** Shows only the overall title, not the task and sub-task lines. */
	public void hideDetails();
}
