/*
 * Builds a close-only page for installing software packs, with a message label above a tab folder
 * that holds a Popular tab and a browse tab. Navigation is switched off: the page reports itself
 * incomplete, refuses to go back and returns null from both sequence moves, so "Close" is the only
 * way out. Both tabs are registered with the shared GetPacksController as install-state listeners
 * while the body is built. A dispose listener on the tab folder later unregisters them, so the
 * controller stops calling into widgets that are gone.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class GetPacksPage extends TitledContentPage {

    private GetPacksPopularTab popularTab;
    private GetPacksBrowseTab browseTab;
    private TransLabel messageLabel;

    /**
     * Passed on to both tabs. The branding and the dashboard are instead read through
     * getContextProvider().
     */
    private IScopedContextProvider provider;

    public GetPacksPage(IScopedContextProvider provider) {
        super(AdminConsoleKeys.COMMON_GET_PACKS_WIZARD_TITLE);
        this.provider = provider;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public SequenceResult goForward() {
        return null;
    }

    @Override
    public SequenceResult goBackward() {
        return null;
    }

    @Override
    public String getCancelText() {
        return "Close";
    }

    @Override
    protected void createBodyContents(Composite parent) {

        IShellBrandingContext branding = getContextProvider().getContext(
                IShellBrandingContext.class);

        TransComposite composite = new TransComposite("installpacksdialog", branding, parent);

        // Zero margins let the label and the tab folder reach the edges of the page body.
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(data);

        messageLabel = new TransLabel(branding, composite);

        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        messageLabel.setLayoutData(data);

        messageLabel.setText("Install software packs to expand the catalog of options on your delivery hub. "
                + "Installation is performed automatically, but requires that you leave the Admin Console running.");

        CTabFolder tabFolder = new CTabFolder(composite, SWT.BORDER|SWT.TOP);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The height hint gives the tab folder a preferred height of 150 pixels, while its grab
        // flags still let it grow with the page. The indent adds 10 pixels between it and the
        // message.
        data.heightHint = 150;
        data.verticalIndent = 10;
        tabFolder.setLayoutData(data);

        TransTabFolderRenderer renderer = new TransTabFolderRenderer(tabFolder, branding);
        tabFolder.setRenderer(renderer);

        // The dashboard is only used to build the dialog branding, whose contents background
        // colour is handed to both tabs.
        IAdminDashboard dashboard = getContextProvider().getContext(IGetPacksContext.class).getDashboard();

        TransDialogBrandingProvider dialogBranding = new TransDialogBrandingProvider(dashboard);

        // The constructor adds the Popular tab item to the folder at once, and createContents must
        // follow before that item has a control to show.
        popularTab = new GetPacksPopularTab(tabFolder, branding, getToolkit(), dialogBranding.getContentsBackground(), provider);
        popularTab.createContents();

        // Registration comes after createContents because the tab's callbacks walk the installer
        // rows that createContents builds.
        GetPacksController.getInstance().addInstallerStateChangedListener(popularTab);

        // Added right after the first registration, so both tabs are removed from the controller
        // once the folder is disposed.
        tabFolder.addDisposeListener(new TabDisposeListener());

        browseTab = new GetPacksBrowseTab(tabFolder, branding, getToolkit(), dialogBranding.getContentsBackground(), provider);
        browseTab.createContents();

        GetPacksController.getInstance().addInstallerStateChangedListener(browseTab);

        // Opens the page on the Popular tab rather than on whichever item the folder would show by
        // default.
        tabFolder.setSelection(popularTab.getPopularTab());
    }

    /**
     * Removes the installer state listeners when the tab folder is disposed
     */
    private final class TabDisposeListener implements DisposeListener {
        @Override
        public void widgetDisposed(DisposeEvent e) {
            // An IllegalStateException raised while unregistering is swallowed, so the widget
            // disposal carries on. The browse tab is removed first.
            try {
                GetPacksController.getInstance().removeInstallerStateChangedListener(browseTab);
                GetPacksController.getInstance().removeInstallerStateChangedListener(popularTab);
            } catch (IllegalStateException ex) {
                // ignored
            }
        }
    }
}
