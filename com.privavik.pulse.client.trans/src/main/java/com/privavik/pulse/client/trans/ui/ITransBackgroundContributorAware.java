/*
 * Lets a widget be given the contributor whose background it takes over.
 */
package com.privavik.pulse.client.trans.ui;

public interface ITransBackgroundContributorAware {
	public void setBackgroundContributor(ITransBackgroundContributor contributor);
}
