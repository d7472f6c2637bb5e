/*
 * A vertical-folder tab that also has a populate call to refresh its controls.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;

public interface IEnvironmentalTab extends TransTabVerticalFolder.ITransTab {

	public abstract void populate();

}
