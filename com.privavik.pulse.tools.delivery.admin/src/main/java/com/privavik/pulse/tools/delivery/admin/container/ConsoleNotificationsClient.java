/*
 * Turns the server runtime's console notifications into dashboard to-do items once, when
 * constructed. For each notification it loads the alert's small image through the runtime's
 * content provider and adds a to-do entry whose action is a ShowNotificationDetails runnable. When
 * that runnable runs, it opens a notification popup with the popup's title, message and larger
 * image, and opens the popup's action URL in a browser if the first button is chosen. Image and
 * URL failures are logged as warnings rather than thrown.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.runtime.ConsoleNotification;
import com.privavik.pulse.common.delivery.model.runtime.ConsoleNotificationAlert;
import com.privavik.pulse.common.delivery.model.runtime.ConsoleNotificationPopup;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ConsoleNotificationsClient {

    private IAdminDashboard dashboard;

    public ConsoleNotificationsClient(IAdminDashboard dashboard) {
        this.dashboard = dashboard;

        // Runs from the constructor, after the dashboard is assigned, because it needs the
        // dashboard's to-do provider.
        initializeToDo();
    }

    private void initializeToDo() {
        ServerRuntime runtime = AdminConsoleRoot.getRoot().getServerRuntime();

        List<ConsoleNotification> notifications = runtime
                .getConsoleNotifications();
        // A null list adds nothing, and an empty list simply loops zero times.
        if (notifications == null)
            return;

        IContentProvider content = runtime.getContentProvider();

        for (ConsoleNotification notification : notifications) {
            // One runnable per notification, each keeping its own showing flag but sharing the
            // same content provider.
            ShowNotificationDetails show = new ShowNotificationDetails(notification, content);

            ConsoleNotificationAlert alert = notification.getAlert();

            try {
                // The image name is resolved to a local file by the content provider and then
                // turned into a URL. Any exception here also skips the show call below, so that
                // notification gets no to-do item at all.
                ImageDescriptor descriptor = ImageDescriptor.createFromURL(URIUtil.toURL(content.getFileFor(alert.getImage22()).toURI()));
                // This image is handed to the to-do item and is not disposed anywhere in this
                // class.
                Image image = descriptor.createImage();
                
                dashboard.getToDoProvider().newToDoItem()                    
                    .show(image, alert
                        .getTitle(), alert.getSubtitle(), alert
                        .getTooltip(), -1,
                        show);
            } catch (Exception e) {
                Activator.getDefault().getLog().log(new Status(Status.WARNING, "com.privavik.pulse.tools.delivery.admin",
                        "Unable to load image at: " + alert.getImage22(), e));
            }
        }
    }
    
    private class ShowNotificationDetails implements Runnable {
        /**
         * Guards against opening a second popup when the item is activated again before the
         * current open() call has returned.
         */
        private boolean showing;
        private ConsoleNotification notification;
        private IContentProvider provider;
        
        public ShowNotificationDetails(ConsoleNotification notification, IContentProvider provider) {
            this.notification = notification;
            this.provider = provider;
        }
        
        public void run() {
            if (showing) {
                return;
            }
            
            showing = true;
            try {
                ConsoleNotificationPopup popup = notification.getPopup();                            
                
                TransNotificationPopup npopup = new TransNotificationPopup(
                    new TransDialogBrandingProvider(dashboard),
                    dashboard.getToDoProvider().getShell(), 
                    popup.getTitle(),
                    popup.getMessage(),
                    3,
                    new String[] { popup.getActionLabel(), "Close"});
            
                Image image = null;
                try {
                    ImageDescriptor descriptor = ImageDescriptor.createFromURL(URIUtil.toURL(provider.getFileFor(popup.getImage54()).toURI()));
                    image = descriptor.createImage();
                    npopup.setImage(image);                    
                } catch (Exception e) {
                    Activator.getDefault().getLog().log(new Status(Status.WARNING, "com.privavik.pulse.tools.delivery.admin",
                            "Unable to load image at: " + popup.getImage54(), e));
                }
                
                int selected = npopup.open();
                if (selected == 0) {
                    try {
                        BrowserServices.openURL(new URL(popup.getActionURL()));
                    } catch (Exception e) {
                        Activator.getDefault().getLog().log(new Status(Status.WARNING, "com.privavik.pulse.tools.delivery.admin",
                                "Unable to open URL: " + popup.getActionURL(), e));
                    }
                }
                // The image is created afresh for each showing, so it is freed once the popup has
                // closed.
                if (image != null) {
                    image.dispose();
                }
            } finally {
                // Resetting the flag in finally lets later activations work even if building or
                // opening the popup throws.
                showing = false;
            }            
        }
        
    }

}
