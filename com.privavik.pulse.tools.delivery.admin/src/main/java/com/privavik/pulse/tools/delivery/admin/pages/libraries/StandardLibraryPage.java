/*
 * Builds the standard library page: the libraries list, the versions section below it, and a
 * bottom row holding a tab folder with Exposed Software and Used In tabs beside a browser section.
 * Every section is created through factory methods overridden here with standard implementations,
 * and each dependent section receives the versions section so it can follow the selected version.
 * This page has no dependencies section, since its factory returns null. Title, message and image
 * are read from configuration keys.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.LibraryAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryPage extends LibraryPage {
    
    private CTabFolder tabFolder;
    
    public StandardLibraryPage(Composite parent, IAdminDashboard dashboard) {
        super(parent ,dashboard);
    }
    
    public void createContents() {
        // Access control is set before any section is created.
        setAccessControl(new LibraryAccessControl());
        // The libraries section is stored in the inherited field and has its controls built first,
        // because the versions section constructor registers itself as a listener on it.
        librariesSection = createLibrariesSection();
        librariesSection.createControls(this);
        addSection(librariesSection);
        LibraryVersionsSection versionsSection = createLibraryVersionsSection(this, librariesSection);
        // create tab folder
        TransComposite bottomSection = new TransComposite("librarybottom", dashboard.getBranding(), this);
        // Three equal-width columns: the tab folder takes one cell and the sections created after
        // it fill the following cells.
        bottomSection.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(3, true)));
        // The bottom row spans two columns of this page's grid, grows only vertically and prefers
        // a height of 300 pixels.
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
        data.heightHint = 300;
        bottomSection.setLayoutData(data);
        tabFolder = new CTabFolder(bottomSection, SWT.BORDER | SWT.TOP);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, branding));
        // The software section is kept so it can be passed to the browser section.
        LibraryVersionExposedSoftwareSection softwareSection = createSoftwareTab(versionsSection);
        createUsedInTab(versionsSection);
        // Index 0 is the Exposed Software tab; the selection is set only after both tab items
        // exist.
        tabFolder.setSelection(0);
        // The returned sections are not stored; they stay reachable only through the widget tree
        // and their listeners.
        createBrowserSection(bottomSection, versionsSection, softwareSection);
        createDependenciesSection(bottomSection, versionsSection);
    }

    private LibraryVersionExposedSoftwareSection createSoftwareTab(
            LibraryVersionsSection versionsSection) {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        item.setText("Exposed Software");
        LibraryVersionExposedSoftwareSection softwareSection = createExposedSoftwareSection(tabFolder, versionsSection);
        item.setControl(softwareSection.getControl());
        return softwareSection;
    }

    private void createUsedInTab(LibraryVersionsSection versionsSection) {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        item.setText("Used In");
        LibraryVersionUsedInSection usedInSection = createUsedInSection(tabFolder, versionsSection);
        item.setControl(usedInSection.getControl());
    }

    public String getPageMessage() {
        return getConfiguration().get(LibrariesKeys.STANDARD_PAGE_MESSAGE);
    }

    public String getPageTitle() {
        return getConfiguration().get(LibrariesKeys.STANDARD_PAGE_TITLE);
    }

    public Image getPageImage() {
        return Activator.getImage(TITLE_IMAGE_SIZE,getConfiguration().get(LibrariesKeys.STANDARD_PAGE_IMAGE));
    }

    @Override
    protected LibrariesSection createLibrariesSection() {
        return new StandardLibrariesSection(dashboard);
    }

    @Override
    protected LibraryVersionsSection createLibraryVersionsSection(
            Composite parent, LibrariesSection librariesSection) {
        return new StandardLibraryVersionsSection(parent, dashboard, librariesSection);
    }

    @Override
    protected LibraryVersionExposedSoftwareSection createExposedSoftwareSection(
            Composite parent, LibraryVersionsSection versionsSection) {
        return new StandardLibraryVersionExposedSoftwareSection(parent, dashboard,
                versionsSection);
    }

    @Override
    protected LibraryVersionUsedInSection createUsedInSection(Composite parent,
            LibraryVersionsSection versionsSection) {
        return new StandardLibraryVersionUsedIn(parent, dashboard, versionsSection);
    }

    @Override
    protected LibraryVersionBrowserSection createBrowserSection(Composite parent,
            LibraryVersionsSection versionsSection, LibraryVersionExposedSoftwareSection softwareSection) {
        return new StandardLibraryVersionBrowserSection(parent, dashboard,
                versionsSection, softwareSection);
    }

    @Override
    protected LibraryVersionDependenciesSection createDependenciesSection(
            Composite parent, LibraryVersionsSection versionsSection) {
        // The standard page has no dependencies section, and createContents ignores the null
        // result.
        return null;
    }

    @Override
    public void selectAndReveal(Object object) {
        // Delegates unchanged to the inherited behaviour.
        super.selectAndReveal(object);
    }

}
