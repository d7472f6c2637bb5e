/*
 * Keeps a single license to-do item on the dashboard in step with the licenses held by the admin
 * console root. The constructor registers as an inbound model listener and schedules a first
 * update; after that, any added or removed License triggers another update. Each update runs on
 * the display thread through UpdateToDoItem. It shows one of four states (no license, license
 * bound to another server URL, evaluation, expired) or hides the item, and wires the item to one
 * of three popup runnables built on AbstractShowLicense. Only the first update may schedule a
 * delayed job that offers the get-license popup.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;

import java.net.URI;
import java.net.URL;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class GetLicenseTodo implements IInboundModelObjectsListener {
    private IAdminDashboard dashboard;
    /**
     * One to-do item, created once and reshown with different text and action for each state.
     */
    private ITransToDoItem license;
    private Image licenseImage;
    /**
     * The three popup runnables are created once and kept, so hideLicensePopup can reach whichever
     * popup one of them currently has open.
     */
    private ShowGetLicense getOnClick;
    private ShowMisconfiguredLicense misconfiguredOnClick;
    private ShowPurchaseLicense purchaseOnClick;

    public GetLicenseTodo(IAdminDashboard dashboard) {
        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        this.dashboard = dashboard;

        initializeToDo();
    }

    /**
     * Only the first LicenseServerEnablement found, walking licenses in sorted order and skipping
     * licenses with null enablements, decides the result. If none is found the answer is true, so
     * a set of licenses without any server enablement counts as evaluation.
     */
    public boolean isEvaluation(SortedSet<License> licenses) {
        for (License license : licenses) {
            if (license.getEnablements() == null)
                continue;

            for (LicenseEnablement enablement : license.getEnablements()) {
                if (enablement instanceof LicenseServerEnablement) {
                    LicenseServerEnablement server = (LicenseServerEnablement) enablement;
                    return server.isEvaluation();
                }
            }            
        }

        return true;
    }
    
    public boolean isWrongServer(SortedSet<License> licenses) {
        for (License license : licenses) {
            if (license.getEnablements() == null)
                continue;

            for (LicenseEnablement enablement : license.getEnablements()) {
                if (enablement instanceof LicenseServerEnablement) {
                    return !license.getServerURL().equalsIgnoreCase(dashboard.getConfiguration().get(AdminConsoleKeys.CONTROL_SERVER_URI));
                }
            }            
        }

        return false;
    }
    
    /**
     * Uses the same first-server-enablement rule and returns that license's expired flag, or false
     * when no server enablement exists.
     */
    public boolean isExpired(SortedSet<License> licenses) {
        for (License license : licenses) {
            if (license.getEnablements() == null)
                continue;

            for (LicenseEnablement enablement : license.getEnablements()) {
                if (enablement instanceof LicenseServerEnablement) {
                    return license.isExpired();
                }
            }            
        }

        return false;
    }

    private void initializeToDo() {
        this.license = dashboard.getToDoProvider().newToDoItem();
        licenseImage = dashboard.getImages().get(DashboardKeys.TODO_LICENSE_IMAGE_22);

        getOnClick = new ShowGetLicense();
        misconfiguredOnClick = new ShowMisconfiguredLicense();
        purchaseOnClick = new ShowPurchaseLicense();
        // true marks this as the first check, the only one allowed to schedule the delayed
        // get-license job.
        updateToDo(true);
    }

    private void updateToDo(boolean tryToInformAboutNoLicense) {
       // Posts the work to the display thread, so the to-do item and the popups are only touched
       // there whichever thread calls this.
       Display.getDefault().asyncExec(new UpdateToDoItem(tryToInformAboutNoLicense));
    }

    /**
     * Any License in either set triggers a single update, however many arrived in the batch. It
     * passes false, so model changes never schedule the delayed job.
     */
    public void receivedInboundModelChanges(Set<ModelObject> added,
            Set<ModelObject> removed) {
        boolean updateToDo = false;
        for (ModelObject object : added) {
            if (object instanceof License) {
                updateToDo = true;
            }
        }

        for (ModelObject object : removed) {
            if (object instanceof License) {
                updateToDo = true;
            }
        }

        if (updateToDo)
            updateToDo(false);
    }

    /**
     * Shared popup logic: subclasses supply the title and message and may replace the URL. The
     * showing flag stops a second popup from the same runnable while one is open.
     */
    private abstract class AbstractShowLicense implements Runnable {
        private boolean showing;
        private TransNotificationPopup popup;
        
        /**
         * Set by hide so that a popup closed by code is not treated as the user pressing the first
         * button.
         */
        private boolean forceToClose = false;
        
        public void run() {
            if (showing) {
                return;
            }

            showing = true;

            try {
                String source = getURL();
                // With no URL, no popup is shown; the flag is still cleared by the finally block.
                if (source == null)
                    return;
                
                showMessage(getTitle(),
                        getMessage(),
                        "Get license", 
                        source);                   
            } finally {
                showing = false;
            }
        }

        protected abstract String getMessage();

        protected abstract String getTitle();

        /**
         * Builds the request link from the configured control server URI. For example, a URI with
         * host H and port 8443 gives host=H&port=8443. A URI without an explicit port gives
         * port=-1, since URI.getPort returns -1 in that case.
         */
        protected String getURL() {
            URI uri = null;
            try {
                uri = URIUtil.fromString(dashboard.getConfiguration().get(AdminConsoleKeys.CONTROL_SERVER_URI));
                if (uri == null)
                    return null;
            } catch( Exception e ) {
                // A URI that cannot be parsed is logged, and null is returned so that run shows
                // nothing.
                DeliveryLog.io().log(Level.WARNING, "Unable to open URL", e); 
                return null;
            }
            
            StringBuilder source = new StringBuilder();            
            source.append("http://licensing.example/sdc/request-license.php?host=").append(uri.getHost());
            source.append("&port=").append(uri.getPort());
            return source.toString();
        }
        
        /**
         * Acts only while this runnable has a popup open. Closing it makes the pending open()
         * return, and forceToClose keeps the link from opening.
         */
        protected void hide() {
            if (!showing || popup == null)
                return;
            
            forceToClose = true;
            popup.close();
        }

        protected void showMessage(String title, String message, String button, final String url) {
            popup = new TransNotificationPopup(
                new TransDialogBrandingProvider(dashboard),
                GetLicenseTodo.this.dashboard.getToDoProvider().getShell(), 
                title, message, 
                3,
                new String[] { button, "Later"});
            popup.setImage(GetLicenseTodo.this.dashboard.getImages().get(DashboardKeys.TODO_LICENSE_IMAGE_54));

            int selected = popup.open();
            // The link opens only when the first button was chosen and the popup was not closed by
            // hide.
            if (selected == 0 && !forceToClose) {
                try {                    
                    BrowserServices.openURL(new URL(url));
                } catch (Exception e) {
                    DeliveryLog.io().log(Level.WARNING, "Unable to open URL: " + url, e);
                }
            }
        }
    }

    /**
     * A system job, so it is kept out of the user's progress display. When it runs, it checks the
     * licenses again and offers the get-license popup only if there are still none.
     */
    private class InformAboutLicenseJob extends Job {

        InformAboutLicenseJob() {
            super("inform-about-licenses");
            setSystem(true);
            setUser(false);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            if (!AdminConsoleRoot.getRoot().getLicenses().isEmpty())
                return Status.OK_STATUS;

            // The popup must open on the display thread, so the job posts the runnable there
            // instead of running it on the job's thread.
            Display.getDefault().asyncExec(getOnClick);
            return Status.OK_STATUS;
        }
    }

    private class ShowGetLicense extends AbstractShowLicense {
        @Override
        protected String getMessage() {
            StringBuilder message = new StringBuilder();
            message.append("To fully evaluate SDC, start your FREE 30-day trial by clicking the link below. Simply provide your email address and you will immediately receive a 30-day evaluation license key to try all of SDC.\n\nOnce you have your license key, you will be able to try out just how easy it is to share a private software catalog with your team, or even package up your own Eclipse for delivery.");
            return message.toString();
        }
        
        @Override
        protected String getTitle() {
            return "Get 30-Day License";
        }
    }
    
    private class ShowMisconfiguredLicense extends AbstractShowLicense {
        @Override
        protected String getMessage() {
            StringBuilder message = new StringBuilder();
            message.append("You have either changed the hostname configured for this server or copied over an existing configuration to use on a new server.\n\n");
            message.append("If you wish to migrate a purchased license to a new server URL, contact your Northwind sales representative.\n\n");
            message.append("If you are setting up a new server for evaluation using an existing server configuration, you can request a new evaluation SDC License using the link below.  Simply provide your email address and you will immediately receive a 30-day evaluation license key to try all of SDC with your new server URL.");
            return message.toString();
        }
        
        @Override
        protected String getTitle() {
            return "Mismatched License";
        }
    }
    
    private class ShowPurchaseLicense extends AbstractShowLicense {
        @Override
        protected String getURL() {
            return "http://licensing.example/sdc/buy.php";
        }
        
        @Override
        protected String getMessage() {
            StringBuilder message = new StringBuilder();
            message.append("Ready to purchase SDC? Click the link to review pricing and complete your purchase of SDC.\n\n");
            message.append("Once you have your purchased version of SDC, you can immediately take advantage of all the advanced features of SDC for your organization.");
            return message.toString();
        }
        
        @Override
        protected String getTitle() {
            return "Purchase License";
        }
    }
    
    private class UpdateToDoItem implements Runnable {
        
        private boolean firstCheck;
        
        public UpdateToDoItem(boolean firstCheck) {
            this.firstCheck = firstCheck;
        }
        
        /**
         * Check order matters. No licenses comes first, and the server-URL mismatch is tested
         * before the evaluation and expired checks, so an evaluation license bound to another URL
         * shows "Mismatched License". Every branch except the empty one closes any open license
         * popup, for example when a license arrives while the get-license popup is showing.
         */
        public void run() {
            SortedSet<License> licenses = AdminConsoleRoot.getRoot()
                    .getLicenses();
            if (licenses.isEmpty()) {
                license.show(licenseImage, "Get 30-Day License",
                        "Learn more...",
                        "Double-click to learn how to get your free evaluation license, or retrieve your previously purchased license for this installation.",
                        -1, getOnClick);

                if (firstCheck) {
                    // 300000 milliseconds is 5 minutes. The job re-reads the licenses when it
                    // runs, so a license that arrives in the meantime suppresses the popup.
                    new InformAboutLicenseJob().schedule(300000); // 5 minutes
                }
            } else
            if (isWrongServer(licenses)) {
                license.show(licenseImage, "Mismatched License",
                        "Learn more...",
                        "Your currently SDC License does not match this server installation's URL.  Double-click to request a new license for your server URL or contact your sales representative to migrate your licenses to your new server name.",
                        -1,
                        misconfiguredOnClick);
                hideLicensePopup();
            } else if (isEvaluation(licenses)) {
                license.show(licenseImage, "Purchase License",
                        "Learn more...",
                        "Double-click to learn how to purchase a license for Secure Delivery Center for your organization.",
                        -1, purchaseOnClick);
                hideLicensePopup();
            } else if (isExpired(licenses)) {
                license.show(licenseImage, "Renew License",
                    "Learn more...",
                    "Double-click to learn how to renew a license for Secure Delivery Center for your organization.",
                    -1, purchaseOnClick);
                hideLicensePopup();
            } else {
                license.hide();
                hideLicensePopup();
            }
        }

        /**
         * Tries all three runnables; hide does nothing for those that are not currently showing.
         */
        private void hideLicensePopup() {
            getOnClick.hide();
            misconfiguredOnClick.hide();
            purchaseOnClick.hide();
        }

    }

}
