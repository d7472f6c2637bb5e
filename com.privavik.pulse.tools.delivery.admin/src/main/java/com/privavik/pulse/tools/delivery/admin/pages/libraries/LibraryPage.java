/*
 * Abstract base for an admin console page that lays out library sections in a two-column grid,
 * leaving subclasses to build the content through factory methods. The factory signatures chain
 * the sections. The versions section is built from the libraries section. The exposed-software,
 * used-in and dependencies sections are each built from the versions section. The browser section
 * takes both the versions section and the exposed-software section. selectAndReveal goes through
 * librariesSection, so a subclass must assign that field before any non-null object is passed to
 * it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.IShowGetPacks;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class LibraryPage extends ConsoleDetailsPage implements
		IShowGetPacks {

	/**
	 * Assigned by subclasses; selectAndReveal dereferences it whenever it is given a non-null
	 * object.
	 */
	protected LibrariesSection librariesSection;

	public LibraryPage(Composite parent, IAdminDashboard dashboard) {
		super("librarypage", parent, dashboard);
	}

	@Override
	protected void setPageLayout() {
		// The second GridLayout argument, false, lets the two columns take different widths
		// instead of being forced equal.
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, false)));
		setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	@Override
	protected int getTitleColumnSpan() {
		// Matches the two grid columns set in setPageLayout, so the title spans the whole page
		// width.
		return 2;
	}

	public abstract void createContents();

	public void selectAndReveal(Object object) {
		// A null object leaves the current selection as it is.
		if (object != null) {
			librariesSection.setSelection(object);
		}
	}

	protected abstract LibrariesSection createLibrariesSection();

	protected abstract LibraryVersionsSection createLibraryVersionsSection(
			Composite parent, LibrariesSection librariesSection);

	protected abstract LibraryVersionExposedSoftwareSection createExposedSoftwareSection(
			Composite parent, LibraryVersionsSection libraryVersionsSection);

	protected abstract LibraryVersionUsedInSection createUsedInSection(
			Composite parent, LibraryVersionsSection libraryVersionsSection);

	protected abstract LibraryVersionBrowserSection createBrowserSection(
			Composite parent, LibraryVersionsSection libraryVersionsSection,
			LibraryVersionExposedSoftwareSection libraryVersionExposedSoftwareSection);

	protected abstract LibraryVersionDependenciesSection createDependenciesSection(
			Composite parent, LibraryVersionsSection libraryVersionsSection);

}
