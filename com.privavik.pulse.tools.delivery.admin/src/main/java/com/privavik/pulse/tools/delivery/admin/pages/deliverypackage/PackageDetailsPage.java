/*
 * Base for the tabbed details page of a delivery package. It registers with
 * PackageDetailsDecorator as a package-changed listener and unregisters when disposed. A newly set
 * package is passed on to every registered section container. When the shown package turns out to
 * be deleted, it schedules a switch of the stack to the pack page and informs the user. Subclasses
 * create tabFolder and fill tabs and modelObjectSectionContainers.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.internal.UITracker;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.IShowGetPacks;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public abstract class PackageDetailsPage extends
		StackChildDetailsPage<DeliveryPackage> implements IShowGetPacks,
		IPackageChangedListener {

	public enum Tab {
		OVERVIEW, PRODUCT, SOFTWARE, CONFIGURATION, TESTING, HISTORY, PROMOTION, NOTIFICATIONS
	}

	protected CTabFolder tabFolder;

	/**
	 * Filled by subclasses; setSelectedTab quietly ignores any tab that has no item here.
	 */
	protected Map<Tab, CTabItem> tabs = new HashMap<PackageDetailsPage.Tab, CTabItem>();
	/**
	 * Every container in this set receives the package from setModelObject.
	 */
	protected Set<ModelObjectSectionContainer> modelObjectSectionContainers = new HashSet<ModelObjectSectionContainer>();
	/**
	 * Created in the constructor; its only effect on selection is to record UI use with UITracker.
	 */
	protected TabItemSelectedListener tabItemSelectedListener;

	public PackageDetailsPage(Composite parent,IAdminDashboard dashboard, StackParentDetailsPage<? extends ModelObject> stackedPage) {
		super("packagedetails", parent, dashboard, stackedPage);
		
		PackageDetailsDecorator.addPackageChangedListener(this);
		// Unregistering on dispose stops the decorator from calling back into a disposed page.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				PackageDetailsDecorator.removePackageChangedListener(PackageDetailsPage.this);
			}
		});
		tabItemSelectedListener = new TabItemSelectedListener();

	}

	public void setSelectedTab(Tab tab) {
		CTabItem tabItem = tabs.get(tab);
		if (tabItem == null)
			return;
		tabFolder.setSelection(tabItem);
	}

	@Override
	public IAdminDashboard getDashboard() {
		return this.dashboard;
	}
	
	@Override
	public void setModelObject(DeliveryPackage deliveryPackage) {
		super.setModelObject(deliveryPackage);
		// Iterates over a copy, so a container that changes the set during setModelObject does not
		// disturb the loop.
		for (ModelObjectSectionContainer section : new ArrayList<ModelObjectSectionContainer>(modelObjectSectionContainers)) {
			section.setModelObject(deliveryPackage);
		}

	}
	
	@Override
	public void packageChanged(PackageDetailsDecorator source) {
		// Acts only for a deleted package on a live tab folder; asyncExec runs the page switch and
		// the dialog later on the display thread.
		if(this.getModelObject() != null && this.getModelObject().isDeleted() && !tabFolder.isDisposed()) {
				tabFolder.getDisplay().asyncExec(new ShowPackPageRunnable(this.getModelObject()));
		}

	}


	private final class TabItemSelectedListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			UITracker.getInstance().uiUsed();
		}
	}

	private final class ShowPackPageRunnable implements Runnable {
		private final DeliveryPackage deliveryPackage;

		public ShowPackPageRunnable(DeliveryPackage deliveryPackage) {
			this.deliveryPackage = deliveryPackage;
		}

		@Override
		public void run() {
			// The page may be disposed or hidden between scheduling and running, and in either
			// case no switch or dialog happens.
			if (tabFolder.isDisposed() || !tabFolder.isVisible()) {
				return;
			}
			// The stack moves to the pack page before the dialog opens, so the deleted package is
			// no longer shown behind it.
			stackedPage.setTopPage(SoftwarePackDetailsPage.Page.PACK);
			TransMessageDialog.openInformation(new TransDialogBrandingProvider(getDashboard()), tabFolder.getShell(),
					"Package Removed", "The package "	+ deliveryPackage.getBranding().getTitle() + " " +
							"has been removed by another admin and can no longer be accessed.");
		}
	}

}
