package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderRenderer;

/**
 * Renderer of a CTabFolder among trans widgets: the tabs take the background of the contributor.
 */
public class TransTabFolderRenderer extends CTabFolderRenderer {
	private final CTabFolder tabFolder;
	protected final ITransBrandingProvider branding;

	public TransTabFolderRenderer(CTabFolder tabFolder, ITransBrandingProvider branding) {
		super(tabFolder);
		this.tabFolder = tabFolder;
		this.branding = branding;
	}

	/**
	 * @param contributor the background the tabs take; null for none
	 */
	public TransTabFolderRenderer(CTabFolder tabFolder, ITransBrandingProvider branding, ITransBackgroundContributor contributor) {
		this(tabFolder, branding);
		if (contributor != null)
			setBackgroundContributor(contributor);
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(tabFolder, contributor);
	}
}
