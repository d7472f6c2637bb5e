/*
 * Shows one of three sections in a fixed-height area at the top right of the package overview,
 * using a stack layout to put only one on top. Secondary packages get the secondary delegation
 * section, principal packages the principal delegation section, and every other package the
 * capabilities section. modelChanged makes that choice and then posts a relayout to the UI thread.
 * It runs for each delivery package passed to modelUpdated and, via asyncExec, whenever the shared
 * principal delivery packages receive inbound changes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PackageOverviewTopRightSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IImmutableModelObjectListener<ImmutableModelObject> {

	private PackagePrincipalDelegationSection principalDelegationSection;
	private PackageCapabilitiesSection capabilitiesSection;
	private PackageOverviewTabPage tabPage;
	private StackLayout stackLayout;
	private TransComposite composite;
	private PackageSecondaryDelegationSection secondaryDelegationSection;

	public PackageOverviewTopRightSection(IAdminDashboard dashboard, PackageOverviewTabPage tabPage) {
		super(dashboard);
		this.tabPage = tabPage;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		composite = new TransComposite("topRightSection", getDashboard().getBranding(), parent);
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A height hint of 275 with no vertical grab keeps the area the same height whichever
		// section is on top.
		compositeGD.heightHint = 275;
		composite.setLayoutData(compositeGD);
		stackLayout = new StackLayout();
		composite.setLayout(stackLayout);

		// create the capabilities section
		capabilitiesSection = new PackageCapabilitiesSection(getDashboard());
		// All three sections share one parent so the stack layout can choose among them; each is
		// registered with the tab page, not with this section.
		tabPage.addTabSection(capabilitiesSection, composite);

		// create the principal delegation section
		principalDelegationSection = new PackagePrincipalDelegationSection(getDashboard());
		// The shared principal packages object notifies this section; the dispose listener below
		// removes it again, tying the registration to the composite's lifetime.
		AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages()
				.addImmutableModelObjectListener(principalDelegationSection);
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages()
						.removeImmutableModelObjectListener(principalDelegationSection);
			}
		});
		tabPage.addTabSection(principalDelegationSection, composite);

		secondaryDelegationSection = new PackageSecondaryDelegationSection(getDashboard());
		tabPage.addTabSection(secondaryDelegationSection, composite);

		// show the capabilities section until a package is known
		stackLayout.topControl = capabilitiesSection.getControl();

		return composite;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		for (ModelObject modelObject : objects) {
			// Each delivery package in the batch triggers a recompute; two packages recompute
			// twice, with the same result, since the choice uses getModelObject.
			if (modelObject instanceof DeliveryPackage) {
				modelChanged();
			}
		}
	}

	@Override
	protected void modelChanged() {
		// With no package set yet, the current top control stays, which is initially the
		// capabilities section.
		if (!(getModelObject() instanceof DeliveryPackage)) {
			return;
		}
		DeliveryPackage pkg = getModelObject();
		final Display display = composite.getDisplay();
		if (pkg.isSecondaryPackage()) {
			stackLayout.topControl = secondaryDelegationSection.getControl();
		} else if (AdminConsoleRoot.getRoot().isPrincipalPackage(pkg.getId())) {
			stackLayout.topControl = principalDelegationSection.getControl();
		} else {
			stackLayout.topControl = capabilitiesSection.getControl();
		}
		// Changing topControl alone does not redraw a stack layout, so a relayout is queued; the
		// check inside the runnable covers the display being disposed before it runs.
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (display.isDisposed()) {
						return;
					}
					// Flushes cached sizes and lays out all descendants so the newly chosen
					// section is sized and shown.
					composite.layout(true, true);
				}
			});
		}
	}

	@Override
	public void modelReceivedInboundChanges(ImmutableModelObject model) {
		if (model instanceof PrincipalDeliveryPackages) {
			// modelChanged touches widgets, so it is posted to the default display's UI thread
			// rather than run in the notifying thread.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					modelChanged();
				}
			});
		}
	}

}
