/*
 * Shows, for the marketplace last passed to selectionChanged, a table of the software that
 * marketplace exposes. The content provider collects exposed software from every extra-software
 * pack and the exposed units of each library's latest version. SelectedSoftwareFilter then keeps
 * only the items that the marketplace catalog's mode and inclusion set let through. SoftwareViewer
 * labels each row with a name and a version taken from catalog metadata or from the highest known
 * version. The viewer gets its input only in selectionChanged, after the marketplace is stored.
 * Listeners registered in the constructor queue a refresh on model changes and are removed when
 * the group is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTable;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftwareMetadata;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

public class MarketplaceSelectedPreviewSection implements IDetailsSection,
		IMarketplaceSelectionChangedListener {
	private TransGroup group;
	private TransTableViewer softwareViewer;
	/**
	 * Written only by selectionChanged, and read by the filter and by version calculation whenever
	 * the viewer refreshes.
	 */
	private Marketplace marketplace;

	/**
	 * One instance serves both listener interfaces, so a single registration pair in the
	 * constructor covers inbound changes and versioned-model updates.
	 */
	public class LibraryAndPackListener implements
			IInboundModelObjectsListener,
			IVersionedModelObjectListener<VersionedModelObject> {

		public void receivedInboundModelChanges(Set<ModelObject> added,
				Set<ModelObject> removed) {
			// A refresh is queued if either set holds at least one pack, pack version, library or
			// library version; changes touching only other types are ignored.
			if (hasInteresting(added) || hasInteresting(removed)) {
				refreshUIThread();
			}
		}

		/**
		 * asyncExec queues the refresh on the display's UI thread without waiting for it. The
		 * disposal checks skip the refresh once the table or display is gone, since SWT rejects
		 * work on a disposed display.
		 */
		protected void refreshUIThread() {
			TransTable table = softwareViewer.getTable();
			if (!table.isDisposed() && !table.getDisplay().isDisposed()) {
				table.getDisplay().asyncExec(new RefreshRunnable());
			}
		}

		/**
		 * Checks any set, added or removed, despite the parameter name. It returns on the first
		 * match, and an empty set gives false.
		 */
		private boolean hasInteresting(Set<ModelObject> added) {
			for (ModelObject modelObject : added) {
				if (modelObject instanceof SoftwarePack) {
					return true;
				} else if (modelObject instanceof SoftwarePackVersion) {
					return true;
				} else if (modelObject instanceof ThirdPartyLibrary) {
					return true;
				} else if (modelObject instanceof ThirdPartyLibraryVersion) {
					return true;
				}
			}
			return false;
		}

		public void modelAdded(VersionedModelObject modelObject) {
		}

		/**
		 * Of the versioned-model callbacks, only updates to library software trigger a refresh;
		 * the other callbacks are empty.
		 */
		public void modelUpdated(VersionedModelObject modelObject,
				ModelObject... modifiedObjects) {
			if (modelObject instanceof ThirdPartyLibrarySoftware) {
				refreshUIThread();
			}
		}

		public void modelCommitted(VersionedModelObject modelObject) {
		}

		public void modelPromoted(VersionedModelObject modelObject) {
		}

		public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		}

	}

	public class RefreshRunnable implements Runnable {
		public void run() {
			softwareViewer.refresh();
		}
	}

	public MarketplaceSelectedPreviewSection(Composite parent,
			ITransBrandingProvider branding, IAdminDashboard dashboard) {
		group = new TransGroup("selectedpreview", branding, parent);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		group.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout = GridLayoutUtil.toGroupWithTableLayout(layout);
		group.setLayout(layout);
		group.setText("Selected Marketplace Preview");
		group.addAction(new DeliveryHelpAction(dashboard,
				AdminHelpLink.marketplaces_preview));

		TransLabel label = new TransLabel(dashboard.getBranding(), group);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = false;
		label.setLayoutData(gridData);
		label.setText("The following software is exposed in your marketplace.");

		// Add the software table
		softwareViewer = new SoftwareViewer("softwaredetails",
				dashboard.getBranding()).createViewer(group);
		softwareViewer.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		softwareViewer.setContentProvider(new SoftwareContentProvider());
		softwareViewer
				.setFilters(new ViewerFilter[] { new SelectedSoftwareFilter(
						SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET) });
		// Kept final so the dispose listener removes the very instance that was registered;
		// otherwise both services would keep calling into a disposed table.
		final LibraryAndPackListener listener = new LibraryAndPackListener();
		DeliveryDataService.getInstance().addInboundModelObjectsListener(
				listener);
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(listener);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(
						listener);
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(listener);
			}
		});
	}

	@Override
	public Control getControl() {
		return group;
	}

	/**
	 * Ignored: this section takes its marketplace from selectionChanged instead.
	 */
	@Override
	public void setMasterNode(AbstractMasterNode masternode) {
	}

	/**
	 * The filter mode names what to show. Take filter mode INCLUDE_ITEMS_IN_SET: with a catalog in
	 * that same mode, only items in the inclusion set pass. With a catalog in any other mode, only
	 * items outside the set pass.
	 */
	private class SelectedSoftwareFilter extends ViewerFilter {
		private SecureCatalogSoftwareSetMode filterMode;

		public SelectedSoftwareFilter(SecureCatalogSoftwareSetMode filterMode) {
			this.filterMode = filterMode;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (element instanceof SoftwarePack) {
				SoftwarePack softwarePack = (SoftwarePack) element;
				// A whole pack is judged by its latest version, the last element of its sorted
				// versions.
				element = softwarePack.getVersions().last();
			}
			// Filter out pack versions with no exposed software
			if (element instanceof SoftwarePackVersion) {
				SoftwarePackVersion thepack = (SoftwarePackVersion) element;
				if (thepack.getExposedSoftware() == null
						|| thepack.getExposedSoftware().getSoftware() == null
						|| thepack.getExposedSoftware().getSoftware().isEmpty()) {
					return false;
				}
			}

			// With no catalog, everything that passed the checks above is shown under the include
			// mode and hidden under any other mode.
			MarketplaceCatalog catalog = marketplace.getCatalog();
			if (catalog == null) {
				return (filterMode == SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET) ? true
						: false;
			}

			// Only exposed units and exposed software map to catalog entries. Other elements, or
			// ones whose parent is not the expected version type, keep a null item and are
			// rejected at the end.
			MarketplaceCatalogSoftware item = null;
			if (element instanceof ExposedIU) {
				item = mapToCatalogEntry((ModelObject) element);
			}
			if (element instanceof ExposedSoftware) {
				item = mapToCatalogEntry((ModelObject) element);
			}

			if (item != null) {
				boolean modeContains = false;
				if (catalog.getSoftwareForInclusionMode() != null) {
					// The item is a freshly built entry, so contains finds a match only through
					// the equals of MarketplaceCatalogSoftware.
					modeContains = catalog.getSoftwareForInclusionMode()
							.contains(item);
				}
				if (modeContains) {
					if (this.filterMode == catalog.getMode()) {
						return true;
					} else {
						return false;
					}
				} else {
					if (this.filterMode != catalog.getMode()) {
						return true;
					}
					return false;

				}
			}

			return false;
		}
	}

	/**
	 * Builds a new catalog entry. Its source is the parent version's id, its id is the unit or
	 * software id, and its type follows the element's kind. It returns null for any other element
	 * type or parent. The filter and version calculation both use it to look up catalog data for a
	 * row.
	 */
	public MarketplaceCatalogSoftware mapToCatalogEntry(ModelObject modelObject) {
		MarketplaceCatalogSoftware item = new MarketplaceCatalogSoftware();
		if (modelObject instanceof ExposedIU) {
			ExposedIU softwareIU = (ExposedIU) modelObject;
			Object libraryOrPack = softwareIU.getParent();
			if (!(libraryOrPack instanceof ThirdPartyLibraryVersion)) {
				return null;
			}
			item.setSource(((ThirdPartyLibraryVersion) libraryOrPack).getId());
			item.setId(softwareIU.getInstallableUnitId());
			item.setType(SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY);
		} else if (modelObject instanceof ExposedSoftware) {
			ExposedSoftware softwareSKU = (ExposedSoftware) modelObject;
			Object libraryOrPack = softwareSKU.getParent();
			if (!(libraryOrPack instanceof SoftwarePackVersion)) {
				return null;
			}
			item.setSource(((SoftwarePackVersion) libraryOrPack).getId());
			item.setId(softwareSKU.getSoftwareId());
			item.setType(SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE);
		} else {
			return null;
		}
		return item;
	}

	/**
	 * Declaration order sets the column order: name, then version.
	 */
	private enum SoftwareColumn {
		NAME, VERSION;
	}

	private class SoftwareViewer extends
			TraditionalTransTableVisualization<ModelObject, SoftwareColumn> {
		/**
		 * Set to 0.0.0, which the VERSION column shows as "Latest".
		 */
		private Version useLatestVersion;

		public SoftwareViewer(String tableName, ITransBrandingProvider branding) {
			super(tableName, branding, SoftwareColumn.class);
			useLatestVersion = Version.parseVersion("0.0.0");
		}

		/**
		 * Unknown element types, or a column other than the two handled, give an empty string.
		 */
		protected String getText(ModelObject element, SoftwareColumn column) {
			if (column == SoftwareColumn.NAME) {
				if (element instanceof ThirdPartyLibraryVersion) {
					return ((ThirdPartyLibraryVersion) element).getTitle();
				} else if (element instanceof SoftwarePackVersion) {
					return ((SoftwarePackVersion) element).getBranding()
							.getTitle();
				} else if (element instanceof ExposedIU) {
					return ThirdPartyLibrarySoftwareUtil.getTitle(
							(ExposedIU) element, AdminConsoleRoot.getRoot());
				} else if (element instanceof ExposedSoftware) {
					ExposedSoftware ex = (ExposedSoftware) element;
					return ex.getName();
				}
			} else if (column == SoftwareColumn.VERSION) {
				// A 0.0.0 version stands for the latest one
				Version thevers = calculateVersion(element);
				// Version.equals also compares the qualifier, so only a plain 0.0.0 prints
				// "Latest". Any other version prints major.minor.micro with the qualifier dropped;
				// 1.2.3.qualifier becomes "1.2.3".
				if (useLatestVersion.equals(thevers)) {
					return "Latest";
				} else {
					StringBuilder version = new StringBuilder();
					version.append(thevers.getMajor());
					version.append(".");
					version.append(thevers.getMinor());
					version.append(".");
					version.append(thevers.getMicro());
					return version.toString();
				}
			}
			return "";
		}

		/**
		 * A version from the catalog metadata wins unless it is missing or the Version.emptyVersion
		 * instance.
		 * Otherwise the highest known version is used. For a library that is the highest library
		 * version. For pack software it is the highest installable-root version of that software
		 * id across all pack versions. At least one version must be collected, since last() on an
		 * empty set throws.
		 */
		private Version calculateVersion(ModelObject element) {
			MarketplaceCatalogSoftware thesoftware = mapToCatalogEntry(element);
			SortedSet<Version> allversions = new TreeSet<Version>();
			MarketplaceCatalog catalog = marketplace.getCatalog();
			MarketplaceCatalogSoftwareMetadata data = catalog == null ? null
					: catalog.getSoftwareMetadataFor(thesoftware.getId());
			// The emptyVersion test compares identity. A separately parsed 0.0.0 is not that
			// instance, so it is returned here and then displayed as "Latest".
			if (data != null && data.getVersion() != null && data.getVersion() != Version.emptyVersion) {
				return data.getVersion();
			}
			if (element instanceof ExposedIU) {
				Set<Version> versions = getAllVersions(thesoftware);
				allversions.addAll(versions);
			} else if (element instanceof ExposedSoftware) {
				ExposedSoftware software = (ExposedSoftware) element;
				// The pack is looked up by the entry's source, which mapToCatalogEntry set from
				// the parent pack version's id.
				SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(
						thesoftware.getSource());
				SortedSet<SoftwarePackVersion> thevers = pack.getVersions();
				for (SoftwarePackVersion aversion : thevers) {
					if (aversion.getExposedSoftware() != null) {
						SortedSet<ExposedSoftware> sa = aversion
								.getExposedSoftware().getSoftware();
						for (ExposedSoftware exposed : sa) {
							// Matching on software id across every pack version pools the
							// installable-root versions of that software from all of them.
							if (exposed.getSoftwareId().equals(
									software.getSoftwareId())) {
								SortedSet<InstallableRoot> roots = exposed
										.getInstallableRoots();
								for (InstallableRoot root : roots) {
									allversions.add(root.getVersion());
								}
							}
						}
					}
				}
			}
			// The TreeSet orders versions naturally, so last() is the highest one.
			return allversions.last();
		}

		/**
		 * Rows sort by name text only, compared alphanumerically, so the version column never
		 * affects order.
		 */
		@Override
		protected int compare(ModelObject p1, ModelObject p2) {
			String s1 = getText(p1, SoftwareColumn.NAME);
			String s2 = getText(p2, SoftwareColumn.NAME);
			return AlphanumericComparator.compareAlphanum(s1, s2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(SoftwareColumn column,
				TransTableViewer viewer) {
			// The name column takes the spare width, while the version column is sized tightly to
			// its content.
			if (column == SoftwareColumn.NAME) {
				return new ColumnWeightData(100);
			} else {
				return new TransColumnFitTightData();
			}
		}

		@Override
		protected String getColumnHeader(SoftwareColumn column) {
			switch (column) {
			case NAME:
				return "Name";
			case VERSION:
				return "Version";
			default:
				return "";
			}
		}

		/**
		 * Only library entries collect versions, looking the library up by the entry's source;
		 * every other type yields an empty set.
		 */
		private Set<Version> getAllVersions(MarketplaceCatalogSoftware software) {
			Set<Version> allVersions = new HashSet<Version>();
			switch (software.getType()) {
			case THIRD_PARTY_LIBRARY:
				allVersions.addAll(getAllVersionsForThirdPartyLibrary(AdminConsoleRoot
						.getRoot().getThirdPartyLibraryByID(
								software.getSource())));
				break;
			}
			return allVersions;
		}

		private Set<Version> getAllVersionsForThirdPartyLibrary(
				ThirdPartyLibrary library) {
			Set<Version> allVersions = new HashSet<Version>();
			// A library that is not found yields an empty set.
			if (library != null) {
				SortedSet<ThirdPartyLibraryVersion> versions = library
						.getVersions();
				for (ThirdPartyLibraryVersion version : versions) {
					allVersions.add(version.getVersion());
				}
				return allVersions;
			}
			return allVersions;
		}
	}

	private class SoftwareContentProvider implements
			IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			AdminConsoleRoot root = AdminConsoleRoot.getRoot();
			List<Object> area = new ArrayList<Object>();
			SortedSet<SoftwarePack> packs = root
					.getPacksByKind(SoftwarePackKind.EXTRA_SOFTWARE);
			for (SoftwarePack pack : packs) {
				area.addAll(pack.getAllExposedSoftware());
			}
			SortedSet<ThirdPartyLibrary> libs = root
					.getThirdPartyLibraries();
			for (ThirdPartyLibrary lib : libs) {
				// Only each library's latest version is considered, and a version whose exposed
				// collection is null or empty adds nothing.
				ThirdPartyLibraryVersion version = lib.getVersions().last();
				if (version.getExposed() != null && !version.getExposed().isEmpty()) {
					area.addAll(version.getExposed());
				}
			}
			return area.toArray();
		}

	}

	@Override
	public void selectionChanged(Marketplace element) {
		// A null selection keeps the previous marketplace and table contents.
		if (element == null) {
			return;
		}
		marketplace = element;
		// A new ModelObject serves only to give the viewer an input; the content provider never
		// reads it. refresh(true) also updates labels, so versions reflect the new marketplace's
		// catalog.
		softwareViewer.setInput(new ModelObject());
		softwareViewer.refresh(true);
	}

}
