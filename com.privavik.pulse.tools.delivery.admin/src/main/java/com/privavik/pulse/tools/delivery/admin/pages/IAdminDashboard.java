package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.ITransToDoProvider;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * What the console's pages, sections and actions are given: branding, texts, images, the
 * navigation, progress and to-do areas of the console window.
 */
public interface IAdminDashboard {

	ITransBrandingProvider getBranding();

	PageToolkit getToolkit();

	IConfigurationContext getConfiguration();

	IImagesContext getImages();

	ISelectionProvider getSelectionProvider();

	ITransProgressProvider getProgressProvider();

	INavigationManager getNavigationManager();

	ITransToDoProvider getToDoProvider();

	IScopedContextProvider getContextProvider();

	/**
	 * True when the server can be reached and the console is not out of date; otherwise the
	 * user is told so in a dialog with the given title.
	 */
	boolean validateServerConnectivity(Shell shell, String title);

	void shutdown();
}
