/*
 * Runs in the background to ask the delivery web service to turn a principal package back into a
 * standalone package. It sends a change request that targets the principal package and sets the
 * convert-to-standalone flag. A failed response or a DeliveryException leads to an error popup
 * posted to the UI thread. Success triggers no model refresh here, and the job returns OK status
 * in every case.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesResponse;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MarkAsStandaloneJob extends Job {
	private PrincipalPackage principalPackage;
	private TransDialogBrandingProvider branding;
	private Composite parent;
	
	public MarkAsStandaloneJob(TransDialogBrandingProvider branding,Composite parent, PrincipalPackage principalPackage) {
		super("Mark as standalone");
		this.principalPackage = principalPackage;
		this.branding = branding;
		this.parent = parent;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		PrincipalPackageChangesRequest request = new PrincipalPackageChangesRequest(); 
		request.setTarget(principalPackage);
		// The same request type marks a package as principal; this flag is what asks for the
		// reverse.
		request.setConvertToStandalone(true);
		try {
			PrincipalPackageChangesResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
			if(!response.isSuccess()) {
				showError();
			} 
		} catch (DeliveryException e) {
			DeliveryLog.io().log(Level.SEVERE, "Error marking principal package as standalone",e);
			showError();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Posts the error popup to the UI thread only while the display exists and is not disposed,
	 * and checks again when the runnable runs.
	 */
	private void showError() {
		Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (display != null && !display.isDisposed()) {
						// Starts from the package id and uses the branding title only when an
						// active package with that id has a non-null title.
						String packageTitle = principalPackage.getId();
						DeliveryPackage existingPackage = AdminConsoleRoot.getRoot().getPackageByID(principalPackage.getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
						if(existingPackage != null && existingPackage.getBranding() != null && existingPackage.getBranding().getTitle() != null) {
							packageTitle = existingPackage.getBranding().getTitle();
						}
						TransNotificationPopup.openError(branding, parent.getShell(),"Error","Error trying to mark package " + packageTitle + " as standalone", 
								"OK");
					}
				}
			});
		}
	}
}
