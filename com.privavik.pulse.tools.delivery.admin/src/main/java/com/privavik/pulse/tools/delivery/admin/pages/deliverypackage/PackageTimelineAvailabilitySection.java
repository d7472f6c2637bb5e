/*
 * Shows where the latest usable promotion of the selected delivery package can be obtained. It
 * shows either a table of rows (a portal entry, each installer artifact and an SMS entry) or a
 * centred message, switched through a StackLayout. Model updates, package-change callbacks and
 * build start/end events all lead back to modelChanged or a lighter redraw; build and package
 * events are posted to the display thread first. modelChanged picks the promotion and stores the
 * package and the obsolete flag in shared fields. The content provider, row renderer and actions
 * read those fields, so doCreateControls must run before any refresh. Selection changes recompute
 * action enablement, which double-click and the context menu then consult.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IPackageBuildListener;
import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlResponse;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryPackageBuildingModelDecorator;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.osgi.framework.Version;

/**
 * Section bound to a DeliveryPackage model object from the base class. doCreateControls registers
 * it as a package-changed listener with PackageDetailsDecorator, and the group's dispose listener
 * removes it again.
 */
@SuppressWarnings("restriction")
public class PackageTimelineAvailabilitySection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements IPackageChangedListener {

	/**
	 * Copy of getModelObject() taken at each modelChanged. getElements, the copy-link action and
	 * the portal action dereference it, so it must be set before any input reaches the viewer.
	 */
	private DeliveryPackage deliveryPackage;
    private TransTableViewer viewer;
    private TransLabel infoLabel;
    private StackLayout stackLayout;
    private TransComposite infoComposite;
    private TransGroup group;
    /**
     * Set only by the content provider's inputChanged when the new input is a PackagePromotion.
     * Setting the input to null leaves the previous value here.
     */
    private PackagePromotion promotion;
    private CopyToClipboardAction copyToClipboardAction;
    private ShowOnPortalAction showOnPortalAction;
    private DeliveryHelpAction helpAction;
    /**
     * Context-menu twin of the copy action. AvailabilitySelectionListener keeps its enabled state
     * in step with the action.
     */
    private MenuItem copyItem;
    /**
     * True when the newest promotion has no built installers and an older promotion that has them
     * is shown instead. It selects the obsolete group title and the right-aligned row marker, and
     * it is the first condition BuildPackageAction.isEnabled checks.
     */
    private boolean obsolete;
    private BuildPackageAction buildPackageAction;
    /**
     * Enabled from buildPackageAction.isEnabled() at the end of every modelChanged and after each
     * build start or end event.
     */
    private MenuItem buildItem;
    private OpenSmsGuideAction openSmsAction;
	

	/**
	 * Only hands the dashboard to the base section; widgets are built later in doCreateControls.
	 */
	public PackageTimelineAvailabilitySection(IAdminDashboard dashboard) {
		super(dashboard);
	}
	
    /**
     * Builds the widgets in this order: the group and its toolbar actions, then the table viewer,
     * the context menu, the info composite, and finally the listener registrations. Both the table
     * and the info composite are children of the group, so the StackLayout can show exactly one of
     * them. The returned group is the section's root control.
     */
    @Override
	protected Control doCreateControls(Composite parent) {
        group = new TransGroup("promotionavailabilitygroup", getDashboard().getBranding(), parent);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Minimum height hint so the section keeps some room even when the grid would shrink it.
        layoutData.heightHint = 200;
        group.setLayoutData(layoutData);
        // Only the control assigned to topControl is visible. modelChanged and getElements switch
        // it between the table and infoComposite.
        stackLayout = new StackLayout();
        stackLayout.marginWidth = 6;
        stackLayout.marginHeight = 6;
        group.setLayout(stackLayout);
        group.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_GROUP_TITLE));
        copyToClipboardAction = new CopyToClipboardAction();
        group.addAction(copyToClipboardAction);
        buildPackageAction = new BuildPackageAction();
        group.addAction(buildPackageAction);
        group.addAction(new TransSeparator());
        helpAction = new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_live_package_availability);
        group.addAction(helpAction);
        // The visualization decides how each row's title, subtitle, icons and font are drawn. The
        // table it creates becomes one of the two stack children.
        viewer = new AvailabilityVisualization(getDashboard().getBranding()).createViewer(group);
        GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewer.getControl().setLayoutData(viewerData);
        viewer.setContentProvider(new AvailabilityContentProvider());
        viewer.addOpenListener(new AvailabilityOpenListener());
        viewer.addSelectionChangedListener(new AvailabilitySelectionListener());
        // run() keeps its Clipboard open after a copy and disposes it only when making a new one.
        // This listener releases the last one together with the table.
        viewer.getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (copyToClipboardAction.cb != null)
                    copyToClipboardAction.cb.dispose();
            }
        });
        viewer.getTable().setBackgroundContributor(group);
        // Context menu with copy, build, a separator and help. The portal and SMS actions are not
        // in it and are reached only by double-click.
        Menu menu = new Menu(viewer.getTable());
        viewer.getTable().setMenu(menu);
        showOnPortalAction = new ShowOnPortalAction();
        openSmsAction = new OpenSmsGuideAction();
        copyItem = new MenuItem(menu, SWT.NONE);
        copyItem.addSelectionListener(new MenuActionSelectionListener(copyToClipboardAction));
        copyItem.setText(copyToClipboardAction.getText());
        copyItem.setImage(copyToClipboardAction.getImage());
        buildItem = new MenuItem(menu, SWT.NONE);
        buildItem.addSelectionListener(new MenuActionSelectionListener(buildPackageAction));
        buildItem.setText(buildPackageAction.getText());
        buildItem.setImage(buildPackageAction.getImage());
        // Stays disabled until the first modelChanged computes whether a rebuild is possible.
        buildItem.setEnabled(false);
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem helpItem = new MenuItem(menu, SWT.NONE);
        helpItem.addSelectionListener(new MenuActionSelectionListener(helpAction));
        helpItem.setText(helpAction.getText());
        helpItem.setImage(helpAction.getImage());
        // Second stack child, used whenever a message replaces the table.
        infoComposite = new TransComposite("infocomp", getDashboard().getBranding(), group);
        GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, true);
        infoComposite.setLayoutData(infoData);
        GridLayout gridLayout = GridLayoutUtil.toGroupLayout(new GridLayout());
        // Large top margin pushes the centred message label down into the group.
        gridLayout.marginTop = 80;
        infoComposite.setLayout(gridLayout);
        infoComposite.setBackgroundContributor(group);
        infoLabel = new TransLabel(getDashboard().getBranding(), infoComposite);
        infoLabel.setBackgroundContributor(group);
        infoLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true));
        // Held in a final local so the dispose listener can remove the very instance that was
        // added.
        final PackageBuildListener buildListener = new PackageBuildListener();
        PackageBuildMonitorService.getInstance().addListener(buildListener);
        PackageDetailsDecorator.addPackageChangedListener(this);
        // Unregisters from both singleton services when the group goes away. Otherwise they would
        // keep calling into a section whose widgets are disposed.
        group.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                PackageBuildMonitorService.getInstance().removeListener(buildListener);
                PackageDetailsDecorator.removePackageChangedListener(PackageTimelineAvailabilitySection.this);
            }
        });
        return group;
    }

	/**
	 * Calls modelChanged once for each DeliveryPackage in objects whose id matches the shown
	 * package, or for every DeliveryPackage when none is shown. For example, objects [pkgA, pkgB]
	 * while pkgA is shown triggers one refresh; passing pkgA twice triggers two.
	 */
	protected void modelUpdated(ModelObject... objects) {
    	DeliveryPackage pkg = getModelObject();
    	for (ModelObject object : objects) {
			if (object instanceof DeliveryPackage
					&& (pkg == null || ((DeliveryPackage) object).getId().equals(pkg.getId())))
				modelChanged();
		}
	}
    
    /**
     * Picks what to show, in order: a delegation-policy block, no promotions, latest promotion
     * failed, latest promotion not yet built, otherwise the table. oldTitle starts as the normal
     * title and is switched to the obsolete title only on the table branch. The finally block then
     * applies it, or just redraws when the title is unchanged, and resyncs the build menu item on
     * every return path.
     */
    protected void modelChanged() {
        String oldTitle = getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_GROUP_TITLE);
        try {
	        	this.deliveryPackage = getModelObject();
	            // With no package the input is cleared here, and promotions stays null below, so
	            // the no-promotions message is shown.
	            if (deliveryPackage == null)
	                viewer.setInput(null);
	            // Reset on every refresh; only the built-installer fallback below sets it back to
	            // true.
	            this.obsolete = false;
	            // A principal package whose delegation policy does not allow installing the
	            // primary package gets a fixed message instead of the table. A null policy lets
	            // the normal flow continue.
	            if (deliveryPackage != null && AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId())) {
	            	PrincipalPackage pkg = AdminConsoleRoot.getRoot().getPrincipalPackage(deliveryPackage.getId());
	            	DelegationPolicy policy = AdminConsoleRoot.getRoot().getDelegationPolicy(pkg.getDelegationPolicy().getId());
	            	if (policy != null && !policy.hasInstallPrimaryPackage()) {
	            		stackLayout.topControl = infoComposite;
	            		viewer.setInput(null);
	            		infoLabel.setText("Package installation not allowed by delegation policy");
	                    copyToClipboardAction.checkEnablement();
	                    obsolete = false;
	                    group.layout(true, true);
	                    return;
	            	}
	            }
	            // The set's ordering is relied on to put the newest promotion last, since last()
	            // is taken as the latest.
	            SortedSet<PackagePromotion> promotions = null;
	            if (deliveryPackage != null)
	                promotions = AdminConsoleRoot.getRoot().getPackagePromotions(deliveryPackage);
	            if (promotions == null || promotions.isEmpty()) {
	                stackLayout.topControl = infoComposite;
	                viewer.setInput(null);
	                infoLabel.setText(getDashboard().getConfiguration().get(
	                        PackageDetailsKeys.PROMOTE_NO_PROMOTE_MESSAGE));
	                copyToClipboardAction.checkEnablement();
	                obsolete = false;
	                group.layout(true, true);
	                return;
	            }
	            PackagePromotion latest = promotions.last();
	            // When the newest promotion failed, the loop walks from newest to oldest and shows
	            // the first non-error one. For statuses [OK, ERROR, ERROR] it shows index 0. That
	            // return does not touch topControl; getElements makes the table the top control
	            // when it builds the rows.
	            if (latest.getStatus().matches(IStatus.ERROR)) {
	                if (promotions.size() > 1) {
	                    PackagePromotion[] array = promotions.toArray(new PackagePromotion[0]);
	                    for (int i = array.length - 1; i >= 0; --i) {
	                        if (!array[i].getStatus().matches(IStatus.ERROR)) {
	                            this.viewer.setInput(array[i]);
	                            return;
	                        }
	                    }
	                }
	                // Reached when every promotion is in error, including the case of a single
	                // failed promotion.
	                stackLayout.topControl = infoComposite;
	                infoLabel.setText(getDashboard().getConfiguration().get(
	                        PackageDetailsKeys.PROMOTE_NEVER_PROMOTED_MESSAGE));
	                group.layout(true, true);
	                viewer.setInput(null);
	                copyToClipboardAction.checkEnablement();
	                return;
	            }
	            // Falls back to the newest promotion that has built installers and marks the
	            // display obsolete. For [A built, B built, C not built], i=2 skips C and i=1 picks
	            // B, so obsolete=true. If none are built, latest stays the newest and obsolete
	            // stays false.
	            if (!latest.isInstallersBuilt()) {
	                PackagePromotion[] array = promotions.toArray(new PackagePromotion[promotions.size()]);
	                for (int i = promotions.size() - 1; i >= 0; --i) { 
	                    PackagePromotion promo = array[i];
	                    if (promo.isInstallersBuilt()) {
	                        latest = promo;
	                        this.obsolete = true;
	                        break;
	                    }
	                }
	            }
	            // An unbuilt promotion whose package VC version has major 1 shows the building
	            // message. An unbuilt promotion with any other major falls to the table branch.
	            // OSGi Version.parseVersion throws IllegalArgumentException on a malformed string,
	            // which propagates after the finally block runs.
	            if (!latest.isInstallersBuilt()
	            		&& Version.parseVersion(latest.getPackageVCVersion()).getMajor() == 1) {
	                stackLayout.topControl = infoComposite;
	                infoLabel.setText(getDashboard().getConfiguration().get(
	                        PackageDetailsKeys.PROMOTE_AVAILABILITY_INSTALLERS_BUILDING));
	                group.layout(true, true);
	                viewer.setInput(null);
	            } else {
	                stackLayout.topControl = viewer.getControl();
	                // setInput first calls inputChanged, which stores the promotion, and then
	                // getElements, which builds the rows.
	                viewer.setInput(latest);
	                if (obsolete)
	                    oldTitle = getDashboard().getConfiguration().get(
	                            PackageDetailsKeys.PROMOTE_AVAILABILITY_GROUP_OBSOLETE_TITLE);
	                group.layout(true, true);
	            }
        } finally {
	        // Runs on every exit, including the early returns above, so the group title always
	        // matches the branch taken.
	        if (!group.getText().equals(oldTitle)) {
	            group.setText(oldTitle);
	        } else {
	            group.redraw();
	        }
	        buildItem.setEnabled(buildPackageAction.isEnabled());
        }
    }

    /**
     * getElements builds rows from the promotion field rather than from inputElement. Rows are
     * ordered as the portal entry first, then installers in artifact order, then the SMS entry.
     */
    private class AvailabilityContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        /**
         * A null input does not clear promotion, so the field keeps the last promotion shown.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            if (newInput instanceof PackagePromotion)
                promotion = (PackagePromotion)newInput;
        }

        /**
         * For a promotion with an offline win32 installer, an online linux installer and one
         * artifact of another type, with showSms false, the rows are [ShowOnPortal, offline,
         * online, SmsDistribution]. The other artifact is skipped, and SMS is added because an
         * installer exists.
         */
        public Object[] getElements(Object inputElement) {
            if (promotion == null)
                return (new Object[0]);
            List<Object> list = new ArrayList<Object>();
            list.add(new ShowOnPortal());
            deliveryPackage.getOnDemand();
            boolean hasInstaller = false;
            for (PackagePromotionArtifact artifact : promotion.getArtifacts()) {
                if (artifact.getType() == PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER
                        || artifact.getType() == PackagePromotionArtifact.ArtifactType.ONLINE_INSTALLER) {
                    hasInstaller = true;
                	list.add(artifact);
                }
            }                
            if (hasInstaller || promotion.isShowSms())
            	list.add(new SmsDistribution());
            if (list.isEmpty()) {
                stackLayout.topControl = infoComposite;
                infoLabel.setText(getDashboard().getConfiguration().get(
                        PackageDetailsKeys.PROMOTE_NO_ARTIFACTS_MESSAGE));
                group.layout(true, true);
                return (new Object[0]);
            }
            // Making the table the top control here is what reveals it on the modelChanged path
            // that returns without setting topControl.
            stackLayout.topControl = viewer.getControl();
            group.layout(true, true);
            return list.toArray();
        }
    }

    /**
     * On double-click it opens the SMS guide if the SMS row is selected and that action is
     * enabled. Otherwise it shows the portal page if that action is enabled, which happens only on
     * the portal row; otherwise it copies the link, which is enabled on installer rows. All three
     * rely on flags last set by AvailabilitySelectionListener.
     */
    private class AvailabilityOpenListener implements IOpenListener {
        public void open(OpenEvent event) {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            if (selection == null || selection.isEmpty())
                return;
            if (selection.getFirstElement() instanceof SmsDistribution
            		&& openSmsAction.isEnabled())
            	openSmsAction.run(-1, -1);
            else if (showOnPortalAction.isEnabled())
                showOnPortalAction.run(-1, -1);
            else if (copyToClipboardAction.isEnabled())
                copyToClipboardAction.run(-1, -1);
        }
    }

    /**
     * Recomputes enablement for the three selection-driven actions. The group toolbar is redrawn
     * only when the copy action's state actually flipped.
     */
    private class AvailabilitySelectionListener implements ISelectionChangedListener {
        public void selectionChanged(SelectionChangedEvent event) {
            if (copyToClipboardAction != null) {
                copyToClipboardAction.checkEnablement();
                if (copyToClipboardAction.shouldPaint())
                    group.redraw();
                copyItem.setEnabled(copyToClipboardAction.isEnabled());
            }
            if (showOnPortalAction != null)
                showOnPortalAction.checkEnablement();
            if(openSmsAction != null)
            	openSmsAction.checkEnablement();
        }
    }

    /**
     * Draws each row with a title, a subtitle, a 32x32 icon, a bold title font and, while
     * obsolete, a marker on the right.
     */
    private class AvailabilityVisualization extends TitledItemTransTableVisualization<Object> {
    	
    	private Font titleFont;
    	
        protected AvailabilityVisualization(ITransBrandingProvider brandingProvider) {
            // The icon width comes from the 32x32 image size so the column matches the icons
            // getImage returns.
            super("packageavailability", brandingProvider, ImageSize.SIZE_32x32.getX());
        }

        @Override 
        protected String getTitle(Object element) {
            String title = "";
            if (element instanceof PackagePromotionArtifact) {
                PackagePromotionArtifact artifact = (PackagePromotionArtifact)element;
                // A null type gets the unknown-type text. Non-installer types append nothing,
                // though the content provider only supplies installer types.
                if (artifact.getType() != null) 
                	switch (artifact.getType()) {
                    case ONLINE_INSTALLER:
                        title = title + getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_ONLINE_TITLE);
                        break;
                    case OFFLINE_INSTALLER:
                        title = title + getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_OFFLINE_TITLE);
                    	break;
                    default:
                }
                else
                    title = title + getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_UNKNOWN_TITLE);
                // A null OS gets the unknown-OS text. OS strings other than win32, linux and
                // macosx append nothing.
                if (artifact.getOS() != null) {
                    String os = artifact.getOS();
                    if (os.equals("win32"))
                        title = title + getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_OS_WINDOWS_NAME);
                    else if (os.equals("linux"))
                        title = title + getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_OS_LINUX_NAME);
                    else if (os.equals("macosx"))
                        title = title + getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_OS_MAC_NAME);
                } else
                    title = title + getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_UNKNOWN_OS);
                // Bytes are converted to megabytes, and to gigabytes from 1024 MB upward. For
                // example, 524288000 bytes is 500.0 MB with the MB text, and 1610612736 bytes is
                // 1536.0 MB, which becomes 1.5 with the GB text key.
                double size = artifact.getFileSize() / 1048576.0D;
                boolean inGigabytes = false;
                if (size >= 1024.0D) {
                    inGigabytes = true;
                    size /= 1024.0D;
                }
                // The number pattern and the surrounding text both come from configuration.
                // DecimalFormat formats the number and MessageFormat puts it into the text.
                DecimalFormat decimalFormat = new DecimalFormat(getDashboard().getConfiguration().get(
                        PackageDetailsKeys.PROMOTE_AVAILABILITY_SIZE_FORMAT));
                TextKey textKey = inGigabytes ? PackageDetailsKeys.PROMOTE_AVAILABILITY_SIZE_TEXT_GB : PackageDetailsKeys.PROMOTE_AVAILABILITY_SIZE_TEXT;
                return title + " - " + MessageFormat.format(getDashboard().getConfiguration().get(textKey),
                        decimalFormat.format(size));
            }
            if (element instanceof SmsDistribution)
            	return "Distribute via SMS";
            if (element instanceof ShowOnPortal)
            	return "Show on Portal";
            return null;
        }

        /**
         * Shows the file name after its first slash. "win32/setup.exe" gives "setup.exe", "a/b/c"
         * gives "b/c", and a name without a slash is returned unchanged.
         */
        @Override 
        protected String getSubtitle(Object element) {
            if (element instanceof PackagePromotionArtifact) {
                PackagePromotionArtifact artifact = (PackagePromotionArtifact)element;
                String fileName = artifact.getFileName();
                int i = fileName.indexOf("/");
                if (i == -1 || i == fileName.length())
                    return fileName;
                return fileName.substring(i + 1);
            }
            if (element instanceof SmsDistribution)
            	return "Double click to open the SMS distribution guide";
            if (element instanceof ShowOnPortal)
            	return "Double click to open end-user landing page on portal";
            return null;
        }

        /**
         * Installer rows get a type-specific image, and the two marker rows get their own images.
         * Any other artifact type falls out of the switch and gets no image.
         */
        @Override 
        protected Image getImage(Object element) {
        	if (element instanceof PackagePromotionArtifact) {
        		PackagePromotionArtifact artifact = (PackagePromotionArtifact)element;
	            switch (artifact.getType()) {
    				case ONLINE_INSTALLER:
    					return Activator.getImage(ImageSize.SIZE_32x32,
    							getDashboard().getConfiguration().get(
    									AccessPoliciesKeys.AVAILABLE_ONLINE_IMAGE));
    				case OFFLINE_INSTALLER:
    					return Activator.getImage(ImageSize.SIZE_32x32,
    							getDashboard().getConfiguration().get(
    									AccessPoliciesKeys.AVAILABLE_OFFLINE_IMAGE));
	        		default:
	        	}
        	} else if (element instanceof SmsDistribution)
        		return Activator.getImage(ImageSize.SIZE_32x32, getDashboard().getConfiguration().get(PackageDetailsKeys.TIMELINE_AVAILABILITY_SMS_IMAGE));
        	else if (element instanceof ShowOnPortal)
        		return Activator.getImage(ImageSize.SIZE_32x32, getDashboard().getConfiguration().get(PackageDetailsKeys.TIMELINE_AVAILABILITY_SHOW_ON_PORTAL_IMAGE));
        	return null;
        }
        
		/**
		 * Created once on first use through the dashboard toolkit's managed-font factory, bound to
		 * the table, and reused for every row.
		 */
		@Override
		protected Font getTitleFont(Object element) {
			if (titleFont == null)
				titleFont = getDashboard().getToolkit().createManagedFont(viewer.getTable(),
						SWT.NONE, SWT.BOLD);
			return titleFont;
		}
		
		/**
		 * While obsolete, every row, including the portal and SMS rows, carries the
		 * obsolete-installer marker.
		 */
		@Override
		protected Image getRightAlignedImage(Object element) {
			if (obsolete)
				return getDashboard().getImages().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_OBSOLETE_INSTALLER);
			return null;
		}
    }

    /**
     * Copies the public download link of the selected installer to the system clipboard and
     * confirms with an information dialog.
     */
    private class CopyToClipboardAction implements ITransAction {
        /**
         * True when the last checkEnablement changed the enabled state; the selection listener
         * uses it to decide whether to redraw.
         */
        private boolean paint = true;
        private boolean enabled = false;
        /**
         * The single Clipboard this action holds. It is replaced on each copy and released by the
         * table's dispose listener.
         */
        private Clipboard cb;

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16,
                    getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_IMAGE16));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_TEXT);
        }

        /**
         * Does nothing unless the first selected element is an installer artifact. The link is the
         * portal-end "dl/package/" URL followed by the package id and the artifact file name,
         * joined with Eclipse Path so the segments get single slashes.
         */
        public void run(int x, int y) {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            if (selection.getFirstElement() instanceof PackagePromotionArtifact) {
                PackagePromotionArtifact artifact = (PackagePromotionArtifact)selection.getFirstElement();
                if (cb != null)
                    cb.dispose();
                cb = new Clipboard(viewer.getControl().getDisplay());
                String urlTo = DeliveryURLService.getInstance().getURLTo(WSType.PORTALEND, "dl/package/");
                IPath path = new Path(urlTo);
                path = path.append(deliveryPackage.getId()).append(artifact.getFileName());
                String link = path.toString();
                // Path collapses the double slash of the scheme
                if (link.startsWith("http:/") && !link.startsWith("http://"))
                    link = "http://" + link.substring("http:/".length());
                else if (link.startsWith("https:/") && !link.startsWith("https://"))
                    link = "https://" + link.substring("https:/".length());
                // The link is offered only as plain text.
                TextTransfer textTransfer = TextTransfer.getInstance();
                cb.setContents(new Object[] { link }, new Transfer[] { textTransfer });
                TransMessageDialog.openInformation(
                        new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
                        viewer.getTable().getShell(),
                        getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_TITLE),
                        getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_MESSAGE));
            }
        }

        /**
         * Enabled for any non-empty selection whose first element is not one of the two marker
         * rows, which means installer rows. paint is the XOR of new and old state: going false to
         * true gives paint=true, and true to true gives paint=false.
         */
        public void checkEnablement() {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            boolean en = true;
            if (selection.isEmpty() || selection.getFirstElement() instanceof ShowOnPortal || selection.getFirstElement() instanceof SmsDistribution)
                en = false;
            paint = (en ^ enabled);
            enabled = en;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean shouldPaint() {
            return paint;
        }

	}

    /**
     * Forwards a context-menu click to its action, but only while the action reports itself
     * enabled. The -1, -1 coordinates are ignored by every run method shown.
     */
    private class MenuActionSelectionListener extends SelectionAdapter {
        private final ITransAction action;

        public MenuActionSelectionListener(ITransAction action) {
            this.action = action;
        }

        public void widgetSelected(SelectionEvent e) {
            if (action.isEnabled())
                action.run(-1, -1);
        }
    }

    /**
     * Opens the portal's SMS guide page for the current package in the browser.
     */
    private class OpenSmsGuideAction implements ITransAction {
    	
    	private boolean enabled;

        public Image getImage() {
            return null;
        }

        public String getText() {
            return "Open SMS guide";
        }

        /**
         * The URL is the full-portal "/admin/sms/" base followed by the model object's id. Any
         * exception, including a malformed URL or a failing browser launch, is reported through
         * DeliveryErrorService instead of propagating.
         */
        public void run(int x, int y) {
            try {
            	DeliveryURLService service = DeliveryURLService.getInstance();
            	String base = service.getURLTo(WSType.PORTALFULL, "/admin/sms/");
                URL portalUrl = new URL(base + getModelObject().getId());
                BrowserServices.openURL(portalUrl);
            } catch (Exception e) {
            	DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Could not open a browser to the portal", e, DeliveryErrorService.ErrorKind.ADMIN);
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
        
        public void checkEnablement() {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            if (selection != null && selection.getFirstElement() instanceof SmsDistribution)
            	this.enabled = true;
        }
        
    }

    /**
     * Marker row types with no state. Each getElements call creates fresh instances, and the
     * renderers and listeners tell them apart only by instanceof.
     */
    private class ShowOnPortal{}
    
    private class SmsDistribution{}
    
    /**
     * Opens the package's end-user landing page. The server-provided URL is preferred, and a URL
     * built on the client is used when the server call fails.
     */
    private class ShowOnPortalAction implements ITransAction {
        private boolean enabled;

        public Image getImage() {
            return null;
        }

        public String getText() {
            return "Show on portal";
        }

        public void run(int x, int y) {
        	String portalUrl = null;
        	
        	// No package means no page to open, so nothing happens.
        	if(deliveryPackage == null)
        		return;
        	
        	try {
            	try {
            		PackagePortalUrlRequest packagePortalUrlRequest = new PackagePortalUrlRequest();
            		packagePortalUrlRequest.setPackageId(deliveryPackage.getId());
            		PackagePortalUrlResponse resp = 
            			DeliveryWebServiceClient.getInstance().invoke(packagePortalUrlRequest);
	            	// The server's answer is treated as a path and resolved against the portal-end
	            	// base further down.
	            	portalUrl = resp.getUrl();
            	} catch (DeliveryException de) {
            		// Log the error and fall back to the portal link built on this client.
            		InstallLog.io().log(Level.WARNING, "Unable to retrieve package portal url from the server", de);
            	}

            	URL portalU = null;
            	// The client-side fallback is the portal-end "/p/" base followed by the shown
            	// promotion's package id, a slash and cleanTitle(). It reads promotion, which the
            	// content provider set.
            	if( portalUrl == null ){
                	DeliveryURLService service = DeliveryURLService.getInstance();
                	String base =  service.getURLTo(WSType.PORTALEND, "/p/");            	
                	portalU = new URL(base + promotion.getPackageID() + "/"	+ cleanTitle());
            	} else
            		portalU = new URL(DeliveryURLService.getInstance().getURLTo(WSType.PORTALEND, portalUrl));
                
            	// Malformed URLs and browser failures from either branch reach the outer catch and
            	// are reported rather than thrown.
            	BrowserServices.openURL(portalU);
            } catch (Exception e) {
            	DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Could not open a browser to the portal", e, DeliveryErrorService.ErrorKind.ADMIN);
            }
        }

        // URL-encoded title segment, or "package/" if the title has non-ASCII characters
        private String cleanTitle(){
            // With no model object the title segment is empty, so the fallback URL ends with the
            // package id and a slash.
            if( getModelObject() == null )
                return "";
            String title = deliveryPackage.getBranding().getTitle();
            boolean high=false;
            for (char c : title.toCharArray()) {
                // Any character at or above 0xA0 counts as high and selects the generic "package/"
                // segment. For example, "My App" is plain and encodes to "My+App/", since
                // URLEncoder turns a space into a plus.
                if (((int)c&0xffff)>=0xA0) {
                    high=true;
                }
            }
            if (!high) {
            	try {
            		return URLEncoder.encode(title, "UTF-8")+"/";
            	} catch (UnsupportedEncodingException e) {
            		return "package/";
            	}
            }
            return "package/";
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Enabled only while the portal row is the first selected element.
         */
        public void checkEnablement() {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            enabled = selection != null && selection.getFirstElement() instanceof ShowOnPortal;
        }
    }

    /**
     * Build monitor callbacks for other packages, or arriving after disposal, are ignored.
     * Matching ones post the refresh with asyncExec so widget access happens on the display
     * thread.
     */
    private class PackageBuildListener implements IPackageBuildListener {
		public void packageBuildStart(final String packageId) {
			if (group == null || group.isDisposed()) return;
			if (getModelObject() != null && getModelObject().getId().equals(packageId))
				Display.getDefault().asyncExec(new UpdateGroupActionsRunnable());
		}
		public void packageBuildEnd(final String packageId) {
			if (group == null || group.isDisposed()) return;
			if (getModelObject() != null && getModelObject().getId().equals(packageId))
				Display.getDefault().asyncExec(new UpdateGroupActionsRunnable());
		}
    }

	/**
	 * Redraws the group so its toolbar picks up the new build state, and resyncs the build menu
	 * item. BuildPackageAction.isEnabled consults the package's building decorator for that.
	 */
	private final class UpdateGroupActionsRunnable implements Runnable {
		public void run() {
			group.redraw();
			buildItem.setEnabled(buildPackageAction.isEnabled());
		}
	}
	
	/**
	 * Checks disposal again because the group can be disposed between posting this runnable and
	 * running it, then does a full modelChanged.
	 */
	private class UpdateStatusRunnable implements Runnable {
		public void run() {
			if (group == null || group.isDisposed())
				return;
			modelChanged();
		}
	}

	/**
	 * Offers a rebuild while an older promotion is shown as obsolete.
	 */
	private class BuildPackageAction implements ITransAction {

		public Image getImage() {
			return getDashboard().getImages().get(PackageDetailsKeys.ACTION_BUILD_IMAGE);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(PackageDetailsKeys.ACTION_BUILD_TITLE);
		}

		/**
		 * The build runs with a NullProgressMonitor, so nothing here reports its progress.
		 */
		public void run(int x, int y) {
			if (isEnabled()) 
				DeliveryDataService.getInstance().buildPackage(getModelObject(),
						new NullProgressMonitor());
		}

		/**
		 * Returns true only when obsolete is set and the building decorator says no build is
		 * running. A rebuild therefore disables the action until packageBuildEnd triggers a
		 * resync.
		 */
		public boolean isEnabled() {
			if (obsolete) {
				DeliveryPackageBuildingModelDecorator dec = 
					getModelObject().getDecorator(DeliveryPackageBuildingModelDecorator.class, null);
				if (!dec.isBuilding())
					return true;
			}
			return false;
		}
	}

	/**
	 * Posts a full refresh to the group's own display thread. It is skipped when the widgets were
	 * never created or are already disposed.
	 */
	public void updateStatusOnUiThread(PackageDetailsDecorator decorator) {
		if(group == null || group.isDisposed()) {
			return;
		}
		group.getDisplay().asyncExec(new UpdateStatusRunnable());
	}

	/**
	 * Only changes to the package this section shows trigger a refresh. A missing model object,
	 * decorator or decorator package makes the call a no-op.
	 */
	public void packageChanged(PackageDetailsDecorator decorator) {
		if(getModelObject() == null || decorator == null || decorator.getDeliveryPackage() == null) {
			return;
		}
		if(getModelObject().getId().equals(decorator.getDeliveryPackage().getId()) && !group.isDisposed()){
			updateStatusOnUiThread(decorator);
		}
	}
}
