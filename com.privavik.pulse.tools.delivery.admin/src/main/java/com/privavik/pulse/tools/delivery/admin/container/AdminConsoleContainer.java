/*
 * Runs the main admin console window and keeps its size and position across runs. runDash first
 * checks a single-instance lock on the install location, then opens the shell, initializes the
 * master-details contents and runs the event loop until the shell closes. positionShell restores
 * saved bounds from configuration-scope preferences, but only when the monitor layout matches the
 * saved one. ShellSizeListener tracks the latest bounds in lastShellBounds, and cleanup writes
 * them back with the current monitor layout. The inner Branding class supplies dialog labels,
 * colours and images from the configuration and image contexts.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.dash.ui.container.base.DashContainer;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.delegation.TeamDelegationKeys;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapabilityKeys;
import com.privavik.pulse.tools.delivery.admin.modules.ChooseDeliveryPackageMarketplaceKeys;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPagesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.LibrariesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginKeys;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceKeys;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.PoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.support.SupportKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.AdministrationKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.InstallerSigningKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;
import com.privavik.pulse.tools.delivery.admin.pages.users.UsersKeys;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

@ContextConsumer ({
    IShellBrandingContext.class,
    IInstallerInstanceContext.class,
    IStepsContext.class,
    IConfigurationContext.class,
    IInstallerInstanceContext.class,
    IUndoInstallContext.class,
    IImagesContext.class
})
@ConfigurationConsumer ({
    ShellCloseKeys.class,
    ShellBrandingKeys.class,
    AdminConsoleKeys.class,
    LoginKeys.class,
    SoftwarePackDetailsKeys.class,
    OutgoingChangesKeys.class,
    LibrariesKeys.class,
    AccessPoliciesKeys.class,
    SystemKeys.class,
    DashboardKeys.class,
    PackageCapabilityKeys.class,
    PackageDetailsKeys.class,
    PoliciesKeys.class,
    SecurityPoliciesKeys.class,
    AdministrationKeys.class,
    DeliveryGroupKeys.class,
    CreateDeliveryPackageBrandingKeys.class,
    ChooseDeliveryPackageMarketplaceKeys.class,
    EnvironmentalPoliciesKeys.class,
    MarketplaceKeys.class,
    UsersKeys.class,
    InstallerSigningKeys.class,
    SupportKeys.class,
    TeamDelegationKeys.class,
    DelegationPoliciesKeys.class, 
    IntroductionPagesKeys.class
    
    })
public class AdminConsoleContainer extends DashContainer {

    // This is set in createContainerContents and initialized in runDash, so contents must be
    // created before runDash is called.
    private ConsoleMasterDetailsContentsHome contentsHome;

    public void runDash() {
        // Validate the only instance lock
        try {
            // The lock is taken on the file path of the platform install location, so consoles
            // started from the same installation contend for the same lock.
            ProfileLock instanceLock = ProfileLock.getProfileLock(new File(Platform.getInstallLocation().getURL().getFile()), 1);
            // If no lock is returned, the check is skipped and startup continues.
            if (instanceLock != null) {
                // If the lock is not held only by this process, the console releases its own lock,
                // shows a branded error with the configured title and message, and returns without
                // opening the shell.
                if (!instanceLock.verifyOnlyLock().isOK()) {
                    instanceLock.release();
                    TransMessageDialog.openError(new Branding(), 
                        shell, 
                        contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.MULTIPLE_ERROR_TITLE), 
                        contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.MULTIPLE_ERROR_MESSAGE));                    
                    return;
                }
            }
        } catch(LockFailedException e) {
            // A lock failure is only logged, and startup carries on without the single-instance
            // check.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not setup profile lock for running package", e);
        }
        
        // The contents are initialized only after the shell is open, and they receive this
        // container.
        shell.open();
        contentsHome.initialize(this);

        Display display = containerDisplay;
        // The loop runs until either the display or the shell is disposed. Any Throwable raised
        // while dispatching an event is logged and the loop keeps running, so one failing handler
        // does not end the console.
        while (!display.isDisposed() && !shell.isDisposed ()) {
            try {
                if (!display.readAndDispatch()) display.sleep(); 
            }
            catch (Throwable t) {
                InstallLog.sequence().log( Level.SEVERE, "Unexpected error on the Display thread", t );
            }
        }
    }
    
    @Override
    protected void createContainerContents(Composite comp) {
        // The contents get a startup sequence id. comp uses a one-column GridLayout with no
        // margins or vertical spacing, and the contents fill it in both directions.
        contentsHome = new ConsoleMasterDetailsContentsHome( contextProvider, toolkit, comp, this );
        contentsHome.setInitSequenceID( "oneinstall.admin.console.startup" ); //$NON-NLS-1$
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        comp.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL,true, true);
        contentsHome.setLayoutData(gd);
    }

    // Holds the last non-empty bounds seen by ShellSizeListener. It stays null until the shell is
    // moved or resized, and in that case cleanup saves no bounds.
    Rectangle lastShellBounds;

    @Override
    protected void positionShell(Shell shell, Rectangle windowRectangle) {
        // The listener is added before any bounds are applied, so every bounds change made from
        // here on is tracked.
        shell.addControlListener(new ShellSizeListener(shell));
        
        // This uses the same "admin.console" node that cleanup writes.
        IEclipsePreferences node = new ConfigurationScope().getNode("admin.console");
        boolean hasLocation = node.getBoolean("hasLocation", false);
        if (hasLocation) {
            boolean compatibleMonitors = true;
            Monitor monitors[] = Display.getDefault().getMonitors();
            // Saved bounds are applied only when the monitor count and every monitor's bounds
            // match what was saved. For example, a layout saved with two monitors but restored
            // with one falls back to default positioning.
            if (monitors.length != node.getInt("monitors", 0)) {
                compatibleMonitors = false;
            }
            if (compatibleMonitors) {
                for (int i=0; i<monitors.length; ++i) {
                    // A missing monitor entry reads back with -1 fields, so its width of -1 can
                    // never equal a real monitor's bounds.
                    if (!monitors[i].getBounds().equals(readBounds(node, "monitor"+i))) {
                        compatibleMonitors = false;
                    }
                }
            }
            if (compatibleMonitors) {
                shell.setBounds(readBounds(node, "restoreat"));
                return;
            }
        }
        // This is the default placement, used when nothing was saved or the monitor layout has
        // changed.
        super.positionShell(shell, windowRectangle);
   }
    
    // Both move and resize events record the shell's current bounds into the outer lastShellBounds
    // field. Bounds with zero width or height are skipped, so an empty rectangle never replaces a
    // usable one.
    public class ShellSizeListener extends ControlAdapter {

        private Shell shell;

        ShellSizeListener(Shell shell) {
            this.shell = shell;
        }

        @Override
        public void controlMoved(ControlEvent arg0) {
            // Events can arrive while the shell is being torn down, and getBounds on a disposed
            // shell would throw.
            if (!shell.isDisposed()) {
                Rectangle bounds = shell.getBounds();
                if (bounds.width > 0 && bounds.height > 0) {
                    lastShellBounds = bounds;
                }
            }
        }

        @Override
        public void controlResized(ControlEvent arg0) {
            if (!shell.isDisposed()) {
                Rectangle bounds = shell.getBounds();
                if (bounds.width > 0 && bounds.height > 0) {
                    lastShellBounds = bounds;
                }
            }
        }
        
    }
    
    // Saves the window bounds along with the current monitor count and each monitor's bounds,
    // which positionShell compares on the next run. If no bounds were recorded, the earlier saved
    // values stay untouched, but the node is still flushed.
    public void cleanup() {
        IEclipsePreferences node = new ConfigurationScope().getNode("admin.console");
        if (lastShellBounds != null) {
            node.putBoolean("hasLocation", true);
            writeBounds(node, "restoreat", lastShellBounds);
            Monitor monitors[] = Display.getDefault().getMonitors();
            node.putInt("monitors", monitors.length);
            for (int i=0; i<monitors.length; ++i) {
                writeBounds(node, "monitor"+i, monitors[i].getBounds());
            }
        }
        
        try {
            // flush writes the changes to the backing store. Any failure is printed and does not
            // prevent super.cleanup from running.
            node.flush();
            node.sync();
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.cleanup();
    }
    
    // Keys take the form prefix plus ".x", ".y", ".width" or ".height", for example
    // "restoreat.width" or "monitor0.x".
    private void writeBounds(IEclipsePreferences node, String prefix, Rectangle bounds) {
        node.putInt(prefix + ".x", bounds.x);
        node.putInt(prefix + ".y", bounds.y);
        node.putInt(prefix + ".width", bounds.width);
        node.putInt(prefix + ".height", bounds.height);
    }
    
    // Any missing key reads as -1.
    private Rectangle readBounds(IEclipsePreferences node, String prefix) {
        return new Rectangle(node.getInt(prefix + ".x", -1),
            node.getInt(prefix + ".y", -1),
            node.getInt(prefix + ".width", -1),
            node.getInt(prefix + ".height", -1));
    }
    
    // Supplies the branding for TransMessageDialog. Each getter looks up its context value on
    // every call rather than caching it.
    private class Branding implements ITransDialogBrandingProvider {
        public ITransBrandingProvider getParentBranding() {
            return contextProvider.getContext(IShellBrandingContext.class);
        }
        
        public Image getButtonBarBackgroundImage() {
            return contextProvider.getContext(IImagesContext.class).get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_BAR); 
        }
        
        public int getButtonBarPlacementHeight() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_PLACEMENT_HEIGHT); 
        }
        
        public int getButtonBarTopMargin() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_TOP_MARGIN); 
        }
        
        public RGB getButtonBarBackground() {
            String colorStr = contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_BAR_BACKGROUND_COLOR);
            // The value must have exactly three comma-separated parts; for example, "10,20,30"
            // gives RGB(10, 20, 30). Any other count logs a warning and returns a built-in default
            // colour.
            String parts[] = colorStr.split(",");
            if (parts.length != 3) {
                DeliveryLog.admin().log(Level.WARNING, "admin.console.common.dialog.button.bar.background.color must be specified as <red>,<green>,<blue> but is specified as " + colorStr);
                return new RGB(58, 125, 173); 
            }
            return new RGB(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])); 
        }
        
        public RGB getContentsBackground() {
            String colorStr = contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_CONTENTS_BACKGROUND_COLOR);
            // This uses the same format and warning fallback as getButtonBarBackground, but with
            // its own default colour.
            String parts[] = colorStr.split(",");
            if (parts.length != 3) {
                DeliveryLog.admin().log(Level.WARNING, "admin.console.common.dialog.contents.background.color must be specified as <red>,<green>,<blue> but is specified as " + colorStr);
                return new RGB(240, 245, 252); 
            }
            return new RGB(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])); 
        }

        public int getMinimumButtonWidth() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_MINIMUM_WIDTH);
        }

        public String getCancelButtonLabel() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL);
        }

        public String getOKButtonLabel() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_OK_LABEL);
        }
        
        public String getNoButtonLabel() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_NO_LABEL);
        }
        
        public String getYesButtonLabel() {
            return contextProvider.getContext(IConfigurationContext.class).get(AdminConsoleKeys.COMMON_DIALOG_YES_LABEL);
        }

        public Image getMessageDialogImage(int dialogKind) {
            ImageKey imageKey;
            // CONFIRM, QUESTION and QUESTION_WITH_CANCEL all share the question image, and any
            // other dialog kind gets no image (null).
            switch(dialogKind) {
            case MessageDialog.INFORMATION:
                imageKey = AdminConsoleKeys.ALERT_INFO_IMAGE_48;
                break;
                
            case MessageDialog.ERROR:
                imageKey = AdminConsoleKeys.ALERT_ERROR_IMAGE_48;
                break;
                
            case MessageDialog.CONFIRM:
                imageKey = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
                break;

            case MessageDialog.QUESTION_WITH_CANCEL:
                imageKey = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
                break;
                
            case MessageDialog.QUESTION:
                imageKey = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
                break;
                
            case MessageDialog.WARNING:
                imageKey = AdminConsoleKeys.ALERT_WARNING_IMAGE_48;
                break;
                
            default:
                imageKey = null;
                break;
            }
            if (imageKey != null) {
                return contextProvider.getContext(IImagesContext.class).get(imageKey);
            }
            return null;   
        }
        
    }
}
