/*
 * Lists up to ten active packages visible to the user, ranked by their usage count, in a
 * titled-item table; opening a row navigates to that package. createControls registers the section
 * as a listener on the admin console root and on the data service, and unregisters it when the
 * group is disposed. Model changes, a new master node, and added, updated or inbound package
 * changes all call populateTopPackages. populateTopPackages posts PopulateTopPackagesRunnable to
 * the UI thread. The runnable collects each package's USAGE count, drops packages whose count is
 * not positive, sorts the rest in descending order and keeps the first ten.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DashboardTopPackagesSection extends ConsoleModelObjectSection<AdminConsoleRoot> implements IDetailsSection, IVersionedModelObjectListener<VersionedModelObject>, IInboundModelObjectsListener {

	/**
	 * Caps the list: with fourteen used packages only the ten highest are shown, and with three
	 * all three are shown.
	 */
	private static final int NUMBER_OF_POPULAR = 10;
	private TransGroup group;
	private TransTableViewer viewer;

	public DashboardTopPackagesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	public Control createControls(Composite parent) {
		group = new TransGroup("toppackagesgroup", getDashboard().getBranding(), parent);
		group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
		true));
		group.setText(getDashboard().getConfiguration()
				.get(DashboardKeys.TOP_PACKAGES_GROUP_TITLE));

		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));		
		
		TransLabel info = new TransLabel(getDashboard().getBranding(), group);
		GridData gridData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		gridData.verticalIndent = 4;
		gridData.horizontalIndent = 4;
		info.setLayoutData(gridData);
		info.setText(getDashboard().getConfiguration().get(DashboardKeys.TOP_PACKAGES_INFO));
		info.setBackgroundContributor(group);

	    viewer =  new TopPackagesVisualization(getDashboard()).createViewer(group);
		
	    GridData tableData = new GridData(GridData.FILL, GridData.FILL, true, true);
		viewer.getTable().setLayoutData(tableData);
		
		viewer.getTable().setBackgroundContributor(group);
		
		viewer.addOpenListener(new PackagesRevealListener());

		viewer.setContentProvider(new ArrayContentProvider());
		// Both registrations are removed by the dispose listener below. Without that, the root and
		// the service would keep calling back into a section whose table no longer exists.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(DashboardTopPackagesSection.this);
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(DashboardTopPackagesSection.this);
			}
		});
		
		return group;
	}
	
	@Override
	protected void modelChanged() {
		populateTopPackages();
	}

	/**
	 * Binds the section to the root singleton whatever node is passed, then requests a refresh.
	 */
	public void setMasterNode(AbstractMasterNode node) {
		setModelObject(AdminConsoleRoot.getRoot());
		populateTopPackages();
	}
	
	/**
	 * Listener callbacks can arrive on any thread, so the work is posted to the control's display.
	 * The disposal check comes first because getDisplay is reached through the control.
	 */
	private void populateTopPackages() {
		if(!viewer.getControl().isDisposed()) {
			viewer.getControl().getDisplay().asyncExec(new PopulateTopPackagesRunnable());
		}
	}
	
	private final class PopulateTopPackagesRunnable implements Runnable {
		public void run() {
			// The table can be disposed between posting and running, so disposal is checked again
			// here.
			if(viewer.getControl().isDisposed()) {
				return;
			}
			List<TopPackage> list = new ArrayList<TopPackage>();
			// Only active packages are considered, narrowed by access control relative to the
			// group.
			Set<DeliveryPackage> packages = AccessControlUtil.selectVisible(AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), group);	
			for(DeliveryPackage dp : packages) {				
				int usage = 0;
				GlobalMetricsEntity metrics = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACKAGE, dp.getId());
				if (metrics != null && metrics.getValues() != null && !metrics.getValues().isEmpty()) {
					// If a package has several USAGE values, the last one in the list wins.
					for (GlobalMetricsEntityValue val : metrics.getValues()) {
						if (val.getType() == GlobalMetricsEntityValueType.USAGE) {
							usage = val.getCount();						
						}						
					}
				}	
				// Packages with no metrics entity, no values, or a zero count are left out
				// entirely.
				if(usage > 0) {
					list.add(new TopPackage(dp, usage));
				}
			}
			
			// Collections.sort is stable, so packages with equal usage keep the order in which the
			// set returned them.
			Collections.sort(list, new TopPackageComparator());
			
			List<TopPackage> finalList = new ArrayList<TopPackage>();
			for(TopPackage pkg : list) {				
				finalList.add(pkg);
				if(finalList.size() >= NUMBER_OF_POPULAR) {
					break;
				}
			}
			// Passed as an array, which the ArrayContentProvider accepts just like the List used
			// elsewhere.
			viewer.setInput(finalList.toArray(new TopPackage[finalList.size()]));
		}
	}

	public Control getControl() {
		return group;
	}

	/**
	 * Only DeliveryPackage changes trigger a refresh. Other model objects cannot change this list.
	 */
	public void modelAdded(VersionedModelObject modelObject) {
		if(modelObject instanceof DeliveryPackage) {
			populateTopPackages();
		}
	}

	public void modelUpdated(VersionedModelObject modelObject,
			ModelObject... changes) {
		if(modelObject instanceof DeliveryPackage) {
			populateTopPackages();
		}
	}

	/**
	 * Commits and promotions do not alter usage, so no refresh is needed.
	 */
	public void modelCommitted(VersionedModelObject modelObject) {
	}

	public void modelPromoted(VersionedModelObject modelObject) {
	}

	public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		if(modelObject instanceof DeliveryPackage) {
			populateTopPackages();
		}
	}

	/**
	 * A refresh happens if either set holds at least one DeliveryPackage. Deleting a package must
	 * remove it from the list just as adding one may insert it.
	 */
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> inboundAdditions,
			Set<ModelObject> inboundDeletions) {
		
		if(containsInterestingObjects(inboundAdditions) || containsInterestingObjects(inboundDeletions)) {
			populateTopPackages();
		}
	}
	
	/**
	 * Returns on the first DeliveryPackage found. An empty set yields false.
	 */
	private boolean containsInterestingObjects(Set<ModelObject> modelObjects) {
		for (Iterator<ModelObject> iter = modelObjects.iterator(); iter
				.hasNext();) {
			if(iter.next() instanceof DeliveryPackage) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Open (which a double-click also sends) navigates to the first selected package's SoftwarePackNode.
	 */
	private class PackagesRevealListener implements IOpenListener, IDoubleClickListener {
		public void open(OpenEvent event) {
			reveal();
		}
		public void doubleClick(DoubleClickEvent event) {
			reveal();
		}
		private void reveal() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			getDashboard().getNavigationManager().selectAndReveal(SoftwarePackNode.class, ((TopPackage)sel.getFirstElement()).getDeliveryPackage());
		}
	}
	
	/**
	 * Each row shows the package's branding title in bold, a subtitle built from the configured
	 * pattern and the usage count, the package's 32x32 image, and the same popular-packages image
	 * aligned right.
	 */
	private class TopPackagesVisualization extends TitledItemTransTableVisualization<TopPackage>
	{
		 private Font titleFont;
		 private final IAdminDashboard dashboard;

		public TopPackagesVisualization(IAdminDashboard dashboard) {
			// The item width passed up is the X size of the 32x32 image, matching the image
			// returned by getImage.
			super("toppackages", dashboard.getBranding(), ImageSize.SIZE_32x32.getX());
			this.dashboard = dashboard;
		}

		protected String getTitle(TopPackage element) {
			return element.getDeliveryPackage().getBranding().getTitle();
		}

		protected String getSubtitle(TopPackage element) {
			return MessageFormat.format(dashboard.getConfiguration().get(DashboardKeys.TOP_PACKAGES_RECENTLY_USED_TEXT), element.getUsage());
		}

		protected Image getImage(TopPackage element) {
			PackageDetailsDecorator decorator = element.getDeliveryPackage().getDecorator(PackageDetailsDecorator.class, element.getDeliveryPackage());
			return decorator.getPackageImage(ImageSize.SIZE_32x32);
		}
		
		@Override
		protected Font getTitleFont(TopPackage element) {
			// The bold font is created once, on the first row's request against the table, and the
			// same instance is reused for every later row.
			if(this.titleFont == null) {
				this.titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.BOLD, 1);
			}
			return this.titleFont;
		}
		
		@Override
		protected Image getRightAlignedImage(TopPackage element) {
			return dashboard.getImages().get(DashboardKeys.POPULAR_PACKAGES);
		}
	}

	/**
	 * Pairs a package with the usage count read for it during one refresh. The count is not
	 * updated afterwards.
	 */
	private class TopPackage {
		
		private int usage;
		private DeliveryPackage deliveryPackage;

		public TopPackage(DeliveryPackage deliveryPackage, int usage) {
			this.usage = usage;
			this.deliveryPackage = deliveryPackage;
		}

		public int getUsage() {
			return usage;
		}

		public DeliveryPackage getDeliveryPackage() {
			return deliveryPackage;
		}
		
		/**
		 * Produces text such as "[ Title : 7]", using the package's branding title and usage.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[ ").append(deliveryPackage.getBranding().getTitle()).append(" : ").append(getUsage()).append("]");
			
			return sb.toString();
		}
	}
	
	private class TopPackageComparator implements Comparator<TopPackage> {

		public int compare(TopPackage arg0, TopPackage arg1) {
			// Subtracting in reverse gives descending order: usages 12 and 5 yield 5 - 12 = -7, so
			// 12 comes first. Counts here are always positive, so the subtraction cannot overflow.
			return arg1.usage - arg0.usage;
		}
		
	}
}
