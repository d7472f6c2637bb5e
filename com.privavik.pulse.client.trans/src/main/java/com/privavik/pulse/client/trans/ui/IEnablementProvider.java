package com.privavik.pulse.client.trans.ui;

/**
 * Tells a table viewer which rows are enabled; disabled rows are drawn greyed.
 */
public interface IEnablementProvider {
	public boolean isEnabled(Object element);
}
