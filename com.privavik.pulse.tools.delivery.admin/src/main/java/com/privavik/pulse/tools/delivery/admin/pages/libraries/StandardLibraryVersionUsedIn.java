/*
 * Shows every consumer of the selected software pack version: delivery packages and environmental
 * policies the user may edit, plus software pack versions and third-party library versions that
 * require it. A selection in the versions section sets the version, and model events from
 * AdminConsoleRoot trigger a refresh once a version is set. Each refresh is posted to the display
 * thread with asyncExec and rebuilds the whole list. A single-column table draws each consumer
 * with an icon and title chosen by its type, and an empty page is activated instead when there are
 * no consumers.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryVersionUsedIn extends LibraryVersionUsedInSection {

	/**
	 * Only one column; its title becomes the table header.
	 */
	private enum UsageColumns {
		USAGE("Consumers");

		private String title;

		private UsageColumns(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * Icon size for software pack version rows; the other row types pass their size directly.
	 */
	public static final ImageSize IMAGE_SIZE = ImageSize.SIZE_16x16;
	/**
	 * Version whose consumers are shown. It is null until the first non-empty selection, and model
	 * events are ignored until then.
	 */
	private SoftwarePackVersion version;

	public StandardLibraryVersionUsedIn(Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection librarySection) {
		super(parent, dashboard, librarySection);

		// Registers for model change events so the list follows packages and policies being added,
		// updated or deleted.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		// An empty selection keeps the current version and list.
		if (selection.isEmpty()) {
			return;
		}
		version = (SoftwarePackVersion) selection.getFirstElement();
		updateUsage();
	}

	/**
	 * The list is built on the display thread, and version is read when the runnable runs, so the
	 * latest selection wins. The disposed check is repeated inside the runnable because the table
	 * can be disposed between posting and running. Packages and policies are both filtered to
	 * those editable under DeliveryGroupBasedAccessControl, while requiring pack and library
	 * versions are added unfiltered.
	 */
	private void updateUsage() {
		if (!tableViewer.getControl().isDisposed()) {
			tableViewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (tableViewer.getControl().isDisposed()) {
						return;
					}
					// ACTIVE_OR_DELETE_PENDING_COMMIT also keeps consumers whose deletion is not
					// yet committed, which getText marks with a deleted suffix.
					SortedSet usedIn = AdminConsoleRoot
							.getRoot()
							.getPackagesRequiringSoftwarePackVersion(
									version,
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
					SortedSet policies = AdminConsoleRoot
							.getRoot()
							.getEnvironmentalPoliciesRequiringSoftwarePackVersion(
									version,
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
					List<Object> allUsage = new ArrayList<Object>();
					allUsage.addAll(AccessControlUtil
							.selectEditable(usedIn,
									new DeliveryGroupBasedAccessControl()));
					allUsage.addAll(AccessControlUtil
							.selectEditable(policies,
									new DeliveryGroupBasedAccessControl()));
					allUsage.addAll(AdminConsoleRoot.getRoot()
							.getSoftwarePackVersionsRequiring(version));
					allUsage.addAll(AdminConsoleRoot.getRoot()
							.getThirdPartyLibraryVersionsRequiring(version));

					// With no consumers the empty page is activated and the table input is left
					// unchanged.
					if (allUsage == null || allUsage.isEmpty()) {
						setEmptyCompositeActive();
					} else {
						tableViewer.setInput(allUsage);
						setTableCompositeActive();
					}
				}
			});
		}
	}

	/**
	 * An added package, include-exposed-software entry or policy may be a new consumer, so the
	 * list is rebuilt.
	 */
	public void modelAdded(VersionedModelObject modelObject) {
		if (isInteresting(modelObject) && version != null) {
			updateUsage();
		}
	}

	/**
	 * Promotion does not trigger a refresh.
	 */
	public void modelPromoted(VersionedModelObject modelObject) {

	}

	/**
	 * Only the updated parts are checked; the first interesting part triggers one refresh and ends
	 * the loop.
	 */
	public void modelUpdated(VersionedModelObject modelObject,
			ModelObject... whatUpdated) {
		for (ModelObject object : whatUpdated) {
			if (isInteresting(object) && version != null) {
				updateUsage();
				break;
			}
		}
	}

	/**
	 * Types whose changes can alter the consumer list. Software pack versions and third-party
	 * library versions are not among them, so changes to those appear only after another refresh.
	 */
	public boolean isInteresting(ModelObject model) {
		return model instanceof DeliveryPackage
				|| model instanceof DeliveryPackageIncludeExposedSoftware
				|| model instanceof EnvironmentalPolicy;
	}

	/**
	 * Inbound changes to an interesting object rebuild the list, like an addition does.
	 */
	public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		if (isInteresting(modelObject) && version != null) {
			updateUsage();
		}
	}

	/**
	 * Among commits, only a deletion of an interesting object refreshes the list.
	 */
	public void modelCommitted(VersionedModelObject modelObject) {
		if (isInteresting(modelObject) && modelObject.isDeleted()
				&& version != null) {
			updateUsage();
		}
	}

	@Override
	protected String getNoUsageMessage() {
		return "Software Pack Version is not in use";
	}

	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization(
			ITransBrandingProvider brandingProvider) {
		return new UsageVisualization(brandingProvider);
	}

	/**
	 * Renders each consumer row: icon and text are chosen by runtime type, and rows compare by
	 * plain name.
	 */
	private class UsageVisualization extends
			TraditionalTransTableVisualization<ModelObject, UsageColumns> {

		public UsageVisualization(ITransBrandingProvider brandingProvider) {
			super("usage", brandingProvider, UsageColumns.class);
		}

		@Override
		protected Image getImage(ModelObject obj, UsageColumns col) {
			if (obj instanceof DeliveryPackage) {
				DeliveryPackage pack = (DeliveryPackage) obj;
				// A package's icon comes from its PackageDetailsDecorator at 16x16.
				PackageDetailsDecorator decorator = pack
						.getDecorator(PackageDetailsDecorator.class, pack);
				return decorator.getPackageImage(ImageSize.SIZE_16x16);
			} else if (obj instanceof EnvironmentalPolicy) {
				return getDashboard().getImages().get(
						EnvironmentalPoliciesKeys.POLICY_ICON_16);
			} else if (obj instanceof SoftwarePackVersion) {
				SoftwarePackVersion pack = (SoftwarePackVersion) obj;
				return Activator.getImage(IMAGE_SIZE, pack.getBranding());
			} else if (obj instanceof ThirdPartyLibraryVersion) {
				// All third-party libraries share one configured image instead of per-library
				// branding.
				return Activator.getImage(
						ImageSize.SIZE_16x16,
						getDashboard().getConfiguration().get(
								LibrariesKeys.THIRD_PARTY_LIBRARY_IMAGE));
			}
			return null;
		}

		@Override
		protected String getText(ModelObject obj, UsageColumns col) {
			// Packages and policies get a " (deleted)" suffix when marked deleted; pack and
			// library versions show only their name.
			if (obj instanceof DeliveryPackage) {
				DeliveryPackage pack = (DeliveryPackage) obj;
				return pack.getBranding().getTitle()
						+ (pack.isDeleted() ? " (deleted)" : "");

			} else if (obj instanceof EnvironmentalPolicy) {
				EnvironmentalPolicy policy = (EnvironmentalPolicy) obj;
				return policy.getTitle()
						+ (policy.isDeleted() ? " (deleted)" : "");
			} else if (obj instanceof SoftwarePackVersion) {
				return getName(obj);
			} else if (obj instanceof ThirdPartyLibraryVersion) {
				return getName(obj);
			}

			return "";
		}

		@Override
		protected int compare(ModelObject obj1, ModelObject obj2) {
			// Compares by getName, so the deleted suffix is ignored and String.compareTo is
			// case-sensitive; an unknown type yields an empty name and so sorts before any named
			// row.
			return getName(obj1).compareTo(getName(obj2));
		}

		private String getName(ModelObject obj) {
			if (obj instanceof DeliveryPackage) {
				return ((DeliveryPackage) obj).getBranding().getTitle();
			} else if (obj instanceof EnvironmentalPolicy) {
				return ((EnvironmentalPolicy) obj).getTitle();
			} else if (obj instanceof SoftwarePackVersion) {
				return ((SoftwarePackVersion) obj).getBranding().getTitle();
			} else if (obj instanceof ThirdPartyLibraryVersion) {
				return ((ThirdPartyLibraryVersion) obj).getTitle();
			}

			return "";
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(UsageColumns col,
				TransTableViewer viewer) {
			// The single column takes the full width.
			return new ColumnWeightData(100);
		}

		@Override
		protected String getColumnHeader(UsageColumns col) {
			return col.getTitle();
		}

		@Override
		protected int getRowHeight() {
			// Row height of 18 leaves a small margin around the 16x16 icons.
			return 18;
		}

	}
}
