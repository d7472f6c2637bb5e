/*
 * Shows the details of one marketplace catalog software entry picked elsewhere, and writes its
 * featured flag and pinned version back into the catalog's software metadata of the Marketplace
 * being edited. doCreateControls builds a group whose StackLayout switches between a details form
 * and an empty panel. selectionChanged fills that form: title, identifier, provider link, the list
 * of version radios and the featured check. Toggling the check runs ApplyFeaturedChange, and
 * changing the radio runs ApplyVersionChange. Both read the catalogSoftware field that
 * selectionChanged stored, so a non-null selection must come before any edit. In this class
 * Version.emptyVersion stands for "expose the latest version" and means no version is pinned.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftwareMetadata;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.StandardLibraryNode;
import com.privavik.pulse.tools.delivery.admin.model.ThirdPartyLibraryNode;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

/**
 * Gets software selections through selectionChanged and edits the Marketplace model that the apply
 * callbacks receive.
 */
public class MarketplaceCatalogSelectedDetailsSection extends ConsoleVersionedModelObjectSection<Marketplace> implements IMarketplaceCatalogSelectionChangeListener {
	private TransGroup group;
	
	/**
	 * Both composites are children of the group; stackLayout shows one of them at a time through
	 * its topControl.
	 */
	private TransComposite detailsComposite;
	private TransComposite emptyComposite;
	private StackLayout stackLayout;
	
	private TransLabel softwareTitleValue;
	private TransCheckbox featuredCheck;
	private TransLabel identifierLabel;
	private TransLabel identifierValue;
	private TransHyperlink providerValue;
	private TransRadioTableViewer versionsViewer;
	/**
	 * The entry last passed to selectionChanged, or null when nothing is selected; the apply
	 * classes use its id to find or create the metadata entry.
	 */
	private MarketplaceCatalogSoftware catalogSoftware;
	/**
	 * A single listener instance is kept so that setProvider can point it at the library or pack
	 * of each new selection.
	 */
	private OpenProviderListener openProviderListener;

	public MarketplaceCatalogSelectedDetailsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// The group uses a StackLayout, so only the details or the empty composite is visible,
		// never both.
		group = new TransGroup("catalogdetailsgroup", getDashboard().getBranding(), parent);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(groupData);
		stackLayout = new StackLayout();
		group.setLayout(stackLayout);
		group.setText("Selected Software Details");
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.marketplace_software_details));
		
		detailsComposite = new TransComposite("catalogdetails", getDashboard().getBranding(), group);
		// Two columns, a caption and then its value, so the widgets below must be created in
		// caption/value pairs.
		GridLayout detailsCompositeLayout = GridLayoutUtil.toGroupLayout(new GridLayout(2, false));
		detailsComposite.setLayout(detailsCompositeLayout);

		TransLabel softwareTitleLabel = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData softwareTitleLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		softwareTitleLabel.setLayoutData(softwareTitleLabelData);
		softwareTitleLabel.setText("Software Title:");

		softwareTitleValue = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData softwareTitleValueData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		softwareTitleValue.setLayoutData(softwareTitleValueData);
		softwareTitleValue.setText("initial value");

		TransLabel featuredLabel = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData featuredLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		featuredLabel.setLayoutData(featuredLabelData);
		featuredLabel.setText("Featured:");

		featuredCheck = new TransCheckbox("featured", getDashboard().getBranding(), detailsComposite);
		GridData featuredCheckData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		featuredCheck.setLayoutData(featuredCheckData);
		featuredCheck.setText("Feature software in marketplace");
		// Each toggle runs ApplyFeaturedChange, which reads the new state from featuredCheck.
		addApplyingSelectionListener(featuredCheck, new ApplyFeaturedChange());

		TransLabel providerLabel = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData providerLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		providerLabel.setLayoutData(providerLabelData);
		providerLabel.setText("Provided by:");

		providerValue = new TransHyperlink("provider", getDashboard().getBranding(), detailsComposite);
		GridData providerValueData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		providerValue.setLayoutData(providerValueData);
		providerValue.setText("initial value");
		// Its node and model stay null until setProvider runs for the first selection.
		openProviderListener = new OpenProviderListener();
		providerValue.addSelectionListener(openProviderListener);

		// Kept in a field, unlike the other captions, because setIdentifier hides it for pack
		// software.
		identifierLabel = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData identifierLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		identifierLabel.setLayoutData(identifierLabelData);
		identifierLabel.setText("Low-level identifier:");

		identifierValue = new TransLabel(getDashboard().getBranding(), detailsComposite);
		GridData identifierValueData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		identifierValue.setLayoutData(identifierValueData);
		identifierValue.setText("initial value");

		TransLabel versionsLabel = new TransLabel(getDashboard().getBranding(), detailsComposite);
		// Spans both columns so the caption sits on its own row above the table.
		GridData versionsLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		versionsLabel.setLayoutData(versionsLabelData);
		versionsLabel.setText("Version of software to expose:");


		// VersionsVisualization builds a single-column radio table with no header row.
		versionsViewer = new VersionsVisualization(getDashboard().getBranding()).createViewer(detailsComposite);
		GridData versionsViewerData = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		versionsViewerData.heightHint = 100;
		// A negative indent pulls the table 4 pixels left of its cell.
		versionsViewerData.horizontalIndent = -4;
		versionsViewer.getTable().setLayoutData(versionsViewerData);
		versionsViewer.setContentProvider(new ArrayContentProvider());
		versionsViewer.setComparator(new VersionComparator());
		ApplyVersionChange applyVersionChange = new ApplyVersionChange();
		// A radio change runs ApplyVersionChange, which takes the first checked element as the
		// chosen version.
		addApplyingRadioStateListener(versionsViewer, applyVersionChange);

		// Has no children; it is shown when no software is selected or the catalog has changed.
		emptyComposite = new TransComposite("empty", getDashboard().getBranding(), group);
		
		// Details show at first, holding the "initial value" placeholders until the first
		// selection fills them.
		stackLayout.topControl = detailsComposite;

		return parent;
	}

	@Override
	protected void modelUpdated(ModelObject ... objects) {
		// Reacts only when a MarketplaceCatalog is among the updated objects; one match is enough,
		// hence the break.
		boolean catalogWasUpdated = false;
		for (ModelObject obj : objects) {
			if (obj instanceof MarketplaceCatalog) {
				catalogWasUpdated = true;
				break;
			}
		}
		if (catalogWasUpdated) {
			modelChanged();
		}
	}

	/**
	 * Switches the stack to the empty panel so that details which may no longer match the changed
	 * catalog are hidden.
	 */
	protected void modelChanged() {
		stackLayout.topControl = emptyComposite;
	}

	public void checkErrors() { }

	public MarketplaceCatalogSoftware getCatalogSoftware() {
		return catalogSoftware;
	}

	/**
	 * Copies the id, source and type of the current selection into a new entry; callers then set
	 * the featured flag or the version.
	 */
	private void initializeSoftwarMetadata(MarketplaceCatalogSoftwareMetadata ret) {
		ret.setId(catalogSoftware.getId());
		ret.setSource(catalogSoftware.getSource());
		ret.setType(catalogSoftware.getType());
	}

	@Override
	public void selectionChanged(ModelObject selectedModel, MarketplaceCatalogSoftware catalogSoftware) {
		this.catalogSoftware = catalogSoftware;
		if (catalogSoftware == null) {
			stackLayout.topControl = emptyComposite;
			group.layout(true);
		} else {
			// Null when the software has no stored entry; the steps below treat that as not
			// featured, with the latest version chosen.
			MarketplaceCatalogSoftwareMetadata metadata = getModelObject().getCatalog().getSoftwareMetadataFor(catalogSoftware.getId());
			setName(selectedModel);
			setIdentifier(selectedModel);
			setProvider(selectedModel);
			calculateVersions(selectedModel, catalogSoftware, metadata);
			// The check mirrors the stored flag, and a missing entry counts as not featured.
			if (metadata != null && metadata.isFeatured()) {
				featuredCheck.setSelection(true);
			} else {
				featuredCheck.setSelection(false);
			}
			stackLayout.topControl = detailsComposite;
			group.layout(true);
		}
	}

	/**
	 * The casts expect an ExposedIU to be owned by a ThirdPartyLibraryVersion and an
	 * ExposedSoftware by a SoftwarePackVersion. A library version titled "X" gives "X (Third Party
	 * Library)". The listener gets the matching node class and the library or pack looked up by
	 * that version's id. Other types get empty text, and the listener keeps its previous target.
	 */
	private void setProvider(ModelObject selectedModel) {
		String providerText = "";
		if (selectedModel instanceof ExposedIU) {
			ThirdPartyLibraryVersion libraryVersion = (ThirdPartyLibraryVersion) ((ExposedIU)selectedModel).getParent();
			providerText = MessageFormat.format("{0} (Third Party Library)", libraryVersion.getTitle());
			openProviderListener.setNode(ThirdPartyLibraryNode.class);
			ThirdPartyLibrary library = AdminConsoleRoot.getRoot().getThirdPartyLibraryByID(libraryVersion.getId());
			openProviderListener.setModel(library);
		} else if (selectedModel instanceof ExposedSoftware) {
			SoftwarePackVersion packVersion = (SoftwarePackVersion) ((ExposedSoftware)selectedModel).getParent();
			providerText = MessageFormat.format("{0} (Software Pack)", packVersion.getBranding().getTitle());
			openProviderListener.setNode(StandardLibraryNode.class);
			SoftwarePack pack = AdminConsoleRoot.getRoot().getLibraryPackById(packVersion.getId());
			openProviderListener.setModel(pack);
		}
		providerValue.setText(providerText);
	}

	/**
	 * Only an ExposedIU shows its installable unit id; pack software hides both the caption and
	 * the value, and other types leave visibility as it was.
	 */
	private void setIdentifier(ModelObject selectedModel) {
		if (selectedModel instanceof ExposedIU) {
			ExposedIU iu = (ExposedIU) selectedModel;
			identifierValue.setText(iu.getInstallableUnitId());
			identifierValue.setVisible(true);
			identifierLabel.setVisible(true);
		} else if (selectedModel instanceof ExposedSoftware) {
			identifierValue.setVisible(false);
			identifierLabel.setVisible(false);
		}
	}

	/**
	 * Takes the title of an ExposedIU or the name of an ExposedSoftware, and empty text for
	 * anything else.
	 */
	private void setName(ModelObject selectedModel) {
		String name = "";
		if (selectedModel instanceof ExposedIU) {
			name = ((ExposedIU) selectedModel).getTitle();
		} else if (selectedModel instanceof ExposedSoftware) {
			name = ((ExposedSoftware) selectedModel).getName();
		}
		softwareTitleValue.setText(name);

	}

	/**
	 * For pack software the choices are gathered across every version of the pack found by the
	 * catalog source. For example, if pack versions 1.0 and 2.0 each expose software with the same
	 * id, with roots at 1.0.0 and 2.0.0, the input becomes {0.0.0, 1.0.0, 2.0.0}. The TreeSet
	 * drops duplicate root versions.
	 */
	private void calculateVersions(ModelObject selectedModel, MarketplaceCatalogSoftware catalogSoftware, MarketplaceCatalogSoftwareMetadata metadata) {
		if (selectedModel instanceof ExposedIU) {
			versionsViewer.setInput(getAllVersions(catalogSoftware));
			versionsViewer.setCheckedElements(new Object[0]);
		} else if (selectedModel instanceof ExposedSoftware) {
			ExposedSoftware inst = (ExposedSoftware) selectedModel; 
			SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(catalogSoftware.getSource());
			SortedSet<SoftwarePackVersion> packVersions = pack.getVersions();
			SortedSet<Version> allVersions = new TreeSet<Version>();
			for (SoftwarePackVersion packVersion : packVersions) {
				// Pack versions that expose no software add nothing.
				if (packVersion.getExposedSoftware() != null) {
					SortedSet<ExposedSoftware> instList = packVersion.getExposedSoftware().getSoftware();
					for (ExposedSoftware exposedSoftware : instList) {
						if (exposedSoftware.getSoftwareId().equals(inst.getSoftwareId())) {
							for (InstallableRoot root : exposedSoftware.getInstallableRoots()) {
								allVersions.add(root.getVersion());
							}
						}
					}
				}
			}
			// Adds the empty version as the "latest" choice; getText labels it "Automatically
			// expose latest version".
			allVersions.add(Version.emptyVersion);
			versionsViewer.setInput(allVersions);
		}
		// Exactly one radio is then checked. With no stored metadata or no pinned version the
		// "latest" choice is checked by default.
		versionsViewer.setAllChecked(false);
		if (metadata != null && metadata.getVersion() != null) {
			versionsViewer.setChecked(metadata.getVersion(), true);
		} else {
			versionsViewer.setChecked(Version.emptyVersion, true);
		}
	}

	/**
	 * Only THIRD_PARTY_LIBRARY entries contribute real versions, taken from the library found by
	 * the catalog source; any other type yields only the "latest" choice. Order comes from the
	 * viewer comparator, not from this HashSet.
	 */
	private Set<Version> getAllVersions(MarketplaceCatalogSoftware catalogSoftware) {
		Set<Version> ret = new HashSet<Version>();
		if (catalogSoftware.getType() == SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY) {
			ThirdPartyLibrary library = AdminConsoleRoot.getRoot().getThirdPartyLibraryByID(catalogSoftware.getSource());
			ret.addAll(getAllVersionsForThirdPartyLibrary(library));
		}
		ret.add(Version.emptyVersion);
		return ret;
	}

	/**
	 * A null library gives an empty set, so the caller ends up offering only "latest".
	 */
	private Set<Version> getAllVersionsForThirdPartyLibrary(ThirdPartyLibrary library) {
		Set<Version> ret = new HashSet<Version>();
		if (library != null) {
			for (ThirdPartyLibraryVersion libraryVersion : library.getVersions()) {
				ret.add(libraryVersion.getVersion());
			}
		}
		return ret;
	}
	

	/**
	 * A real version is stored on the entry, and a new entry is created if none exists. Picking
	 * "latest" clears the pin. With no entry it returns null and changes nothing. An entry that is
	 * not featured is removed, because it would hold nothing. A featured entry is kept, with its
	 * version set to null.
	 */
	public class ApplyVersionChange implements IApplyModelChanges<Marketplace> {
		@Override
		public ModelObject[] apply(Marketplace model) {
			Version selectedVersion = (Version) versionsViewer.getCheckedElements()[0];
			// The catalog may hold no metadata set at all, so a fresh TreeSet is used and stored
			// on the catalog at the end.
			SortedSet<MarketplaceCatalogSoftwareMetadata> metadata = model.getCatalog().getSoftwareMetadata();
			if (metadata == null) {
				metadata = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
			}
			MarketplaceCatalogSoftwareMetadata metadataForSoftware = getModelObject().getCatalog().getSoftwareMetadataFor(getCatalogSoftware().getId());
			if (!selectedVersion.equals(Version.emptyVersion)) {
				if (metadataForSoftware == null) {
					MarketplaceCatalogSoftwareMetadata newSoftwareMeta = new MarketplaceCatalogSoftwareMetadata();
					initializeSoftwarMetadata(newSoftwareMeta);
					newSoftwareMeta.setVersion(selectedVersion);
					metadata.add(newSoftwareMeta);
				} else {
					metadataForSoftware.setVersion(selectedVersion);
				}
			} else {
				if (metadataForSoftware == null) {
					return null;
				} else {
					if (!metadataForSoftware.isFeatured()) {
						metadata.remove(metadataForSoftware);
					} else {
						metadataForSoftware.setVersion(null);
					}
				}
			}
			// An empty set is stored as null. For example, removing the only entry leaves the
			// catalog with null metadata, not an empty set.
			if (metadata.isEmpty()) {
				model.getCatalog().setSoftwareMetadata(null);
			} else {
				model.getCatalog().setSoftwareMetadata(metadata);
			}
			// Reports the catalog as the changed model object.
			return new ModelObject[] { getModelObject().getCatalog() };
		}
	}

	/**
	 * Mirrors ApplyVersionChange for the featured flag: checking creates or updates an entry with
	 * featured set, and unchecking with no entry returns null and changes nothing.
	 */
	public class ApplyFeaturedChange implements IApplyModelChanges<Marketplace> {
		@Override
		public ModelObject[] apply(Marketplace model) {
			// Read from the widget after the toggle, so it is the new state.
			boolean selection = featuredCheck.getSelection();
			SortedSet<MarketplaceCatalogSoftwareMetadata> metadata = model.getCatalog().getSoftwareMetadata();

			if (metadata == null) {
				metadata = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
			}

			MarketplaceCatalogSoftwareMetadata metadataForSoftware = getModelObject().getCatalog().getSoftwareMetadataFor(getCatalogSoftware().getId());

			if (selection) {
				if (metadataForSoftware == null) {
					MarketplaceCatalogSoftwareMetadata newSoftwareMeta = new MarketplaceCatalogSoftwareMetadata();
					initializeSoftwarMetadata(newSoftwareMeta);
					newSoftwareMeta.setFeatured(true);
					metadata.add(newSoftwareMeta);
				} else {
					metadataForSoftware.setFeatured(true);
				}
			} else {
				if (metadataForSoftware == null) {
					return null;
				}
				// The entry is removed when it carries no version or the empty version, meaning it
				// holds no pinned version. Otherwise only the featured flag is cleared, so the
				// pinned version is kept.
				if (metadataForSoftware.getVersion() == null || Version.emptyVersion.equals(metadataForSoftware.getVersion())) {
					metadata.remove(metadataForSoftware);
				} else {
					metadataForSoftware.setFeatured(false);
				}
			}
			// Same rule as in ApplyVersionChange: a set left empty is stored as null.
			if (metadata.isEmpty()) {
				model.getCatalog().setSoftwareMetadata(null);
			} else {
				model.getCatalog().setSoftwareMetadata(metadata);	
			}
			return new ModelObject[] { getModelObject().getCatalog() };
		}
	}

	/**
	 * Renders each Version row as its toString, except the empty version, which shows as the
	 * automatic "latest" choice.
	 */
	private class VersionsVisualization extends TraditionalTransTableVisualization<Version, VersionsColumn> {

		private TransRadioTableViewer viewer;

		public VersionsVisualization(ITransBrandingProvider branding) {
			super("versions", branding, VersionsColumn.class);
		}

		@Override
		protected String getText(Version element, VersionsColumn col) {
			if (Version.emptyVersion.equals(element)) {
				return "Automatically expose latest version";
			}

			return element.toString();
		}

		/**
		 * Orders versions descending, with nulls last; 2.0.0 against 1.0.0 returns a negative
		 * value, so 2.0.0 comes first.
		 */
		@Override
		protected int compare(Version v1, Version v2) {
			if (v1 == v2)
				return 0;
			if (v1 == null)
				return 1;
			if (v2 == null)
				return -1;
			return -1*v1.compareTo(v2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(VersionsColumn column, TransTableViewer viewer) {
			switch (column) {
			case VERSION:
				return new ColumnWeightData(100, true);

			default:
				return null;
			}
		}

		@Override
		protected String getColumnHeader(VersionsColumn column) {
			return "version";
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			// The header is hidden, so the "version" header text never shows.
			TransTableRowRenderer ret = new TransTableRowRenderer();
			ret.setShowHeader(false);
			return ret;
		}

		@Override
		public TransRadioTableViewer createViewer(Composite parent) {
			viewer = new TransRadioTableViewer("versionstable", branding, getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return viewer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			// Creates one viewer column per VersionsColumn constant, so here just one.
			for (VersionsColumn col : VersionsColumn.values()) {
				TransTableViewerColumn column = new TransTableViewerColumn(viewer, SWT.NONE);
				column.setLabelProvider(getLabelProvider(col));
				column.getColumn().setAlignment(getColumnAlignment(col));
				String header = getColumnHeader(col);
				if (header != null) {
					column.getColumn().setText(header);
				}
				ColumnLayoutData layoutData = getColumnLayoutData(col, viewer);
				if (layoutData != null) {
					column.getColumn().setLayoutData(layoutData);
				}
			}
			// The table takes its background from the parent when the parent can supply one.
			if (parent instanceof ITransBackgroundContributor) {
				viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
			}
			viewer.setSorter(new TraditionalViewerSorter(this));
		}
	}

	public enum VersionsColumn {
		VERSION
	}

	/** Sorts the "latest version" entry first, the other versions newest first. */
	private class VersionComparator extends ViewerComparator {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			Version v1 = (Version) e1;
			Version v2 = (Version) e2;

			if (v1.equals(v2)) {
				return 0;
			}
			if (v1.equals(Version.emptyVersion)) {
				return -1;
			}
			if (v2.equals(Version.emptyVersion)) {
				return 1;
			}
			
			return v1.compareTo(v2) * -1;
		}
	}

	/**
	 * Clicking the provider link asks the navigation manager to select and reveal the node class
	 * and model last set by setProvider.
	 */
	public class OpenProviderListener implements SelectionListener {
		private ModelObject model;
		private Class<? extends AbstractMasterNode> node;

		@Override
		public void widgetSelected(SelectionEvent e) {
			getDashboard().getNavigationManager().selectAndReveal(node, model);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) { }

		
		public void setModel(ModelObject model) {
			this.model = model;
		}

		public void setNode(Class<? extends AbstractMasterNode> node) {
			this.node = node;
		}
	}
}
