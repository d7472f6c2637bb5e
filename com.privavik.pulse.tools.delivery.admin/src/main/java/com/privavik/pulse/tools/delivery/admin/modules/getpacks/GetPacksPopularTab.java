/*
 * Fills the "Popular" tab with one installer row for each popular pack whose requirements resolve,
 * inside a vertically scrolling area, and keeps each row's button in step with install progress.
 * The constructor adds the tab item at once. createContents then builds the scrolled area and the
 * rows, and it must run before any listener callback, because those callbacks walk the children of
 * installersComposite. The three callbacks map queued, installed and failed onto a button label
 * and an enabled flag for every row whose installer equals the one reported.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GetPacksPopularTab implements IGetPacksStatusChangedListener {

    private CTabFolder parent;
    private CTabItem popularTab;
    private Composite installersComposite;
    private ScrolledComposite scrolledComposite;
    private IShellBrandingContext branding;
    private PageToolkit toolkit;
    /**
     * Kept as RGB and only turned into a native Color in createContents, once a display is
     * reachable.
     */
    private RGB backgroundColor;
    private IScopedContextProvider provider;

    public GetPacksPopularTab(CTabFolder parent, IShellBrandingContext branding,
            PageToolkit toolkit, RGB backgroundColor, IScopedContextProvider provider) {
          this.parent = parent;
          this.branding = branding;
          this.toolkit = toolkit;
          this.backgroundColor = backgroundColor;
          this.provider = provider;
          
          this.popularTab = new CTabItem(parent, SWT.NONE);
          this.popularTab.setText("Popular");
    }

    public CTabItem getPopularTab() {
        return popularTab;
    }
    
    public void createContents() {
        
        // The scrolled area is parented to the tab folder and is attached to the tab item through
        // setControl at the end.
        scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);              
        scrolledComposite.setLayoutData(data);
        
        installersComposite = new Composite(scrolledComposite, SWT.NONE);     
        // A Color holds a native resource, so it is disposed together with the composite it
        // paints.
        final Color background = new Color(installersComposite.getShell().getDisplay(), backgroundColor);
        installersComposite.setBackground(background);
        installersComposite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                background.dispose();
            }
        });
        
        scrolledComposite.setContent(installersComposite);      
        // With both expand flags set, the content stretches to fill the viewport, and a scrollbar
        // appears only once the content is taller than the minimum size set below.
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);      
        // Recomputes the minimum size on each resize, so the rows rewrap to the new width.
        scrolledComposite.addControlListener(new GetPacksScrolledCompositeControlListener(scrolledComposite, installersComposite));
        
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 0;
        installersComposite.setLayout(layout);
        
        for (SoftwarePackInstaller installer : GetPacksController.getInstance().getPopularInstallers()) {
            // Requirements for each popular installer are resolved into a set ordered by
            // dependencies. A status that is not OK skips the row, so packs whose requirements
            // fail to resolve are not offered here.
            if (!GetPacksController.getInstance().populateRequirements(installer, new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator())).isOK()) {
                continue;
            }
            
            // The row adds itself to installersComposite when constructed. The installer id in its
            // name makes the name differ from one installer to the next.
            new GetPacksInstallerComposite(branding, toolkit, "getpackspopularcomposite-" + installer.getId(), installersComposite, installer, provider, ImageSize.SIZE_48x48);            
        }       
        
        // Sets the first minimum size at the current width, because the resize listener only
        // reacts to later size changes.
        Rectangle r = scrolledComposite.getClientArea();
        scrolledComposite.setMinSize(installersComposite.computeSize(r.width, SWT.DEFAULT));
        scrolledComposite.layout(true, true);
                
        popularTab.setControl(scrolledComposite);
    }

    private void stateChanged(SoftwarePackInstaller installer, String state,
            boolean enabled) {
        // Returns quietly once the tab is gone, for example when a callback arrives after
        // disposal.
        if (installersComposite.isDisposed()) {
            return;
        }
        Control[] children = installersComposite.getChildren();
        for (Control child : children) {
            if (!child.isDisposed() && child instanceof GetPacksInstallerComposite) {
                GetPacksInstallerComposite composite = (GetPacksInstallerComposite)child;
                // Matching uses equals, so every row whose installer equals the one reported is
                // updated.
                if (composite.getInstaller().equals(installer)) {
                    composite.setButtonState(state, enabled);
                }
            }
        }
    }

    @Override
    public void packInstallQueued(SoftwarePackInstaller installer) {
        stateChanged(installer, "Installing", false);
    }

    @Override
    public void packInstalled(SoftwarePackInstaller installer) {
        stateChanged(installer, "Installed", false);
    }

    @Override
    public void packInstallFailed(SoftwarePackInstaller installer) {
        // A failure restores the enabled "Install" label, so the user can try again.
        stateChanged(installer, "Install", true);
    }
}
