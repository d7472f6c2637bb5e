/*
 * Runs in the background to ask the delivery web service to make a package a principal package
 * under a chosen delegation policy. run sends a change request carrying the package id and policy
 * id and blocks until the response comes back. A failed response or a DeliveryException leads to
 * an error popup posted to the UI thread. If the section had no principal packages before the
 * request, the job polls the admin console root until one appears and then pushes the fresh model
 * into the section on the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesResponse;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MarkAsPrincipalJob extends Job {
	private TransDialogBrandingProvider branding;
	private Composite parent;
	private DeliveryPackage deliveryPackage;
	private ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section;
	private DelegationPolicy delegationPolicy;
	/**
	 * Kept so the polling loop can stop when the job is cancelled.
	 */
	private IProgressMonitor monitor;
	
	public MarkAsPrincipalJob(TransDialogBrandingProvider branding,Composite parent, 
			DeliveryPackage deliveryPackage,DelegationPolicy delegationPolicy,
			ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section) {
		super("Mark as principal");
		this.deliveryPackage = deliveryPackage;
		this.delegationPolicy = delegationPolicy;
		this.branding = branding;
		this.parent = parent;
		this.section = section;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.monitor = monitor;
		PrincipalDeliveryPackages modelObject = section.getModelObject();
		// Worked out before the request, from the section's current model: true only when that
		// model exists but holds no principal packages, so a null model never starts a refresh.
		boolean nullToRefresh = modelObject != null && (modelObject.getPrincipalPackages() == null || modelObject.getPrincipalPackages().isEmpty());
		PrincipalPackage pp = new PrincipalPackage(deliveryPackage.getId(), new IDValue(delegationPolicy.getId()));
		PrincipalPackageChangesRequest request = new PrincipalPackageChangesRequest(); 
		request.setTarget(pp);
		try {
			PrincipalPackageChangesResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
			if(!response.isSuccess()) {
				showError();
			} else if(response.isSuccess() && nullToRefresh) {
				tryToRefreshPrincipals(modelObject);
			}
		} catch (DeliveryException e) {
			DeliveryLog.io().log(Level.SEVERE, "Error Marking as principal",e);
			showError();
		}
		// Returns OK in every case, so failures show only through the popup and the job scheduler
		// never sees an error status.
		return Status.OK_STATUS;
	}
	
	/**
	 * Checks every 150 ms and stops on cancellation, on any exception from sleep such as an
	 * interrupt, or when the root returns no model. The first check uses the section's own object;
	 * later checks re-read the root.
	 */
	private void tryToRefreshPrincipals(PrincipalDeliveryPackages modelObject) {
		// Poll until the newly added principal package shows up or the job is cancelled
		while (!monitor.isCanceled() && (modelObject.getPrincipalPackages() == null || modelObject.getPrincipalPackages().isEmpty())) {
			try {
				Thread.sleep(150l);
			} catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not set principal packages after first add", e);
				break;
			}
			modelObject = AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages();
			if(modelObject == null) {
				break;
			}
		}
		Display current = parent.getDisplay();
		if (current != null && !current.isDisposed()) {
			// Section widgets may only be touched on the UI thread, so the update is posted there
			// and the disposed check runs again in case the display closes first.
			current.asyncExec(new Runnable() {
			
				@Override
				public void run() {
					if(!current.isDisposed()) {
						// Reads the root again rather than reusing the polled object, so the
						// section gets the latest model even after a cancel or break.
						section.setModelObject(AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages());
					}
				}
			});
		}
	}

	/**
	 * Posts the popup to the UI thread and skips it when the display is already gone; the message
	 * uses the package's branding title.
	 */
	private void showError() {
		Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (display != null && !display.isDisposed()) {
						TransNotificationPopup.openError(branding, parent.getShell(),"Error","Error trying to mark package "+deliveryPackage.getBranding().getTitle() + " as principal", "OK");					}
				}
			});
		}
	}
}
