/*
 * Builds and maintains a section of the delivery-package admin page that limits the package's
 * primary software pack either to no versions (unrestricted) or to the versions checked in a
 * table. doCreateControls creates the widget fields, and each of the two radios enables its own
 * explanatory controls. Each selection is written back through the ApplyVersionsChange subclasses.
 * modelChanged, also triggered by modelUpdated for relevant objects, reloads titles, table input,
 * radio choice and checked row from the primary pack's stored version set. While the group exists,
 * the section also listens to DeliveryDataService for created or deleted versions of that pack and
 * refreshes on the UI thread. modelChanged dereferences the widget fields, so doCreateControls
 * must run first.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransRadioManager;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

public class PackagePrimaryPackVersionsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener {

	/**
	 * setupViewer creates one column per constant, but getText ignores the column and always
	 * returns the branding version.
	 */
	public enum VersionsColumn {
		VERSION
	}

	private TransGroup primaryPackGroup;
	private TransLabel versionMessage;
	private TransRadioTableViewer versionsViewer;
	private TransRadio unrestrictedRadio;
	private TransRadio versionsRadio;
	/**
	 * setEnablementControls ties each managed radio to the controls it governs.
	 */
	private TransRadioManager radioManager;

	public PackagePrimaryPackVersionsSection(IAdminDashboard dashboard,
			PackageDetailsPage page) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// The group is the section's root control, and its disposal unregisters the inbound-model
		// listener added below.
		primaryPackGroup = new TransGroup(
				"primarypackgroup", getDashboard().getBranding(), parent); //$NON-NLS-1$
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 40;
		primaryPackGroup.setLayoutData(data);
		GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout());
		layout.verticalSpacing = 2;
		primaryPackGroup.setLayout(layout);
		// The title is formatted with an ellipsis until modelChanged formats it again with the
		// primary pack's branding title.
		primaryPackGroup.setText(MessageFormat.format(getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_GROUP), "..."));
		primaryPackGroup.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_software_versions));

		versionMessage = new TransLabel(getDashboard().getBranding(),
				primaryPackGroup);
		versionMessage.setLayoutData(GridLayoutUtil
				.toWrapData(new GridData(GridData.FILL, GridData.CENTER, true,
						false)));
		versionMessage.setText(MessageFormat.format(getDashboard()
				.getConfiguration().get(PackageDetailsKeys.PRIMARY_MESSAGE_SELECT_VERSION_CONSTRAINT), "..."));
		versionMessage.setBackgroundContributor(primaryPackGroup);

		radioManager = new TransRadioManager();

		unrestrictedRadio = new TransRadio(
				"unrestricted", getDashboard().getBranding(), primaryPackGroup); //$NON-NLS-1$
		GridData radioLayout = new GridData(GridData.FILL, GridData.CENTER,
				false, false);
		radioLayout.verticalIndent = 6;
		unrestrictedRadio.setLayoutData(radioLayout);
		unrestrictedRadio.setBackgroundContributor(primaryPackGroup);
		unrestrictedRadio.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_BUTTON_UNRESTRICTED));
		// Choosing unrestricted applies ApplyNoVersionsVersionsChange, which stores null tags and
		// null versions.
		addApplyingSelectionListener(unrestrictedRadio,
				new ApplyNoVersionsVersionsChange());
		radioManager.addManagedRadio(unrestrictedRadio);

		TransLabel packBrandingLabel = new TransLabel(getDashboard()
				.getBranding(), primaryPackGroup);
		packBrandingLabel
				.setLayoutData(GridLayoutUtil
						.toIndentedData(
								GridLayoutUtil.toWrapData(new GridData(
										GridData.FILL, GridData.CENTER, true,
										false)), getDashboard().getBranding()));
		packBrandingLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_MESSAGE_UNRESTRICTED_CLARIFICATION));
		packBrandingLabel.setBackgroundContributor(primaryPackGroup);
		radioManager.setEnablementControls(unrestrictedRadio,
				new Control[] { packBrandingLabel });

		versionsRadio = new TransRadio("versionsradio", getDashboard().getBranding(), //$NON-NLS-1$
				primaryPackGroup);
		radioLayout = new GridData(GridData.FILL, GridData.CENTER, false, false);
		radioLayout.verticalIndent = 6;
		versionsRadio.setLayoutData(radioLayout);
		versionsRadio.setBackgroundContributor(primaryPackGroup);
		versionsRadio.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_BUTTON_VERSIONS));
		// One instance is shared by the radio and the table's radio-state listener, so selecting
		// the radio or changing the checked row both store the currently checked versions.
		ApplyVersionsVersionsChange applyListener = new ApplyVersionsVersionsChange();
		addApplyingSelectionListener(versionsRadio,
				applyListener);
		radioManager.addManagedRadio(versionsRadio);

		TransLabel versionsBrandingLabel = new TransLabel(getDashboard()
				.getBranding(), primaryPackGroup);
		GridData gd = GridLayoutUtil.toIndentedData(
				GridLayoutUtil
						.toWrapData(new GridData(GridData.FILL,
								GridData.CENTER, true, false)), getDashboard().getBranding());
		gd.widthHint = 100;
		versionsBrandingLabel.setLayoutData(gd);
		versionsBrandingLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_MESSAGE_VERSIONS_CLARIFICATION));
		versionsBrandingLabel.setBackgroundContributor(primaryPackGroup);

		// The cast holds because VersionsVisualization.createViewer always constructs a
		// TransRadioTableViewer.
		versionsViewer = (TransRadioTableViewer) new VersionsVisualization(
				getDashboard().getBranding()).createViewer(primaryPackGroup);
		versionsViewer.getTable().setLayoutData(
				GridLayoutUtil.toIndentedData(new GridData(GridData.FILL,
						GridData.FILL, true, true), getDashboard()
						.getBranding()));
		versionsViewer.getTable().setBackgroundContributor(primaryPackGroup);
		addApplyingRadioStateListener(versionsViewer, applyListener);
		radioManager.setEnablementControls(versionsRadio, new Control[] {
				versionsBrandingLabel, versionsViewer.getTable() });

		versionsViewer.setContentProvider(new PackageSoftwarePackVersionsContentProvider());
		// There is no package yet, so the table stays empty until modelChanged supplies the input.
		versionsViewer.setInput(null);

		// Unrestricted is the default shown before any model arrives.
		radioManager.setSelection(unrestrictedRadio);

		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		// Removing the listener on dispose stops inbound changes from reaching widgets that no
		// longer exist.
		primaryPackGroup.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(
						PackagePrimaryPackVersionsSection.this);
			}
		});

		return primaryPackGroup;
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage model = getModelObject();
		SoftwarePackVersionBranding brand = AdvancedTeamDelegationHelper
				.getPrimaryPackReference(model).getBranding();
		primaryPackGroup
				.setText(MessageFormat.format(
					getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_GROUP),
					brand.getTitle()));
		versionMessage.setText(MessageFormat.format(getDashboard()
				.getConfiguration().get(PackageDetailsKeys.PRIMARY_MESSAGE_SELECT_VERSION_CONSTRAINT),
				brand.getTitle()));
		// The input is set before setInitialCheckedVersion because that method's fallback reads
		// the first row from the viewer's content.
		versionsViewer.setInput(model);

		setInitialRadioSelection(model);
		setInitialCheckedVersion(model);
		primaryPackGroup.layout();
	}

	/**
	 * The versions radio is selected only when the stored set is non-null and non-empty. A null
	 * range, a null set or an empty set all show unrestricted.
	 */
	private void setInitialRadioSelection(DeliveryPackage dp) {
		DeliveryPackagePackVersions ppRange = AdvancedTeamDelegationHelper
				.getPrimaryPack(dp).getVersions();
		if (ppRange == null) {
			radioManager.setSelection(unrestrictedRadio);
		} else {
			SortedSet<IDValue> versions = ppRange.getVersions();
			if (versions != null && !versions.isEmpty()) {
				radioManager.setSelection(versionsRadio);
			} else {
				radioManager.setSelection(unrestrictedRadio);
			}
		}
	}

	/**
	 * Picks the single row to check. With a stored set, the last IDValue is parsed as an OSGi
	 * Version and matched against the primary pack reference's versions. For example, a last id of
	 * 2.1.0 checks the pack version equal to 2.1.0. With no stored set, the first row in the
	 * sorted table is checked. If nothing matches, toCheck stays null and the existing checks are
	 * left untouched.
	 */
	private void setInitialCheckedVersion(DeliveryPackage dp) {
		DeliveryPackagePackVersions ppRange = AdvancedTeamDelegationHelper
				.getPrimaryPack(dp).getVersions();
		Object toCheck = null;
		if (ppRange != null && ppRange.getVersions() != null
				&& !ppRange.getVersions().isEmpty()) {
			findVersion: {
				// new Version throws IllegalArgumentException if the stored id is not a valid OSGi
				// version string.
				Version lowestVersion = new Version(ppRange.getVersions()
						.last().getId());
				for (SoftwarePackVersion packVersion : AdvancedTeamDelegationHelper
						.getPrimaryPackReference(dp).getVersions()) {
					if (lowestVersion.equals(packVersion.getVersion())) {
						toCheck = packVersion;
						// The labelled break ends the search at the first matching pack version.
						break findVersion;
					}
				}
			}
		} else {
			toCheck = versionsViewer.getElementAt(0);
		}

		if (toCheck != null) {
			// Clearing all checks first leaves exactly one checked row.
			versionsViewer.uncheckAllElements();
			versionsViewer.setChecked(toCheck, true);
		}
	}

	/**
	 * Replaces the range's versions with the ids of the checked rows and clears its tags. Elements
	 * that are not SoftwarePackVersion are skipped, and the TreeSet orders the ids and drops equal
	 * ones. If nothing is checked, an empty set is stored, which setInitialRadioSelection later
	 * reads as unrestricted.
	 */
	public class ApplyVersionsVersionsChange extends ApplyVersionsChange {

		@Override
		protected void apply(DeliveryPackagePackVersions range) {
			range.setTags(null);
			Object[] elements = versionsViewer.getCheckedElements();
			SortedSet<IDValue> newVersions = new TreeSet<IDValue>();
			for (Object element : elements) {
				if (element instanceof SoftwarePackVersion) {
					SoftwarePackVersion sp = (SoftwarePackVersion) element;
					newVersions
							.add(new IDValue(sp.getVersion().toString()));
				}
			}
			range.setVersions(newVersions);
		}
	}

	public class ApplyNoVersionsVersionsChange extends ApplyVersionsChange {

		@Override
		protected void apply(DeliveryPackagePackVersions range) {
			range.setTags(null);
			range.setVersions(null);
		}
	}

	/**
	 * One full modelChanged covers the whole batch. The break stops a second refresh when several
	 * relevant objects arrive together.
	 */
	@Override
	protected void modelUpdated(ModelObject... objects) {
		for (ModelObject mo : objects) {
			if (mo instanceof DeliveryPackage
					|| mo instanceof SoftwarePack
					|| mo instanceof DeliveryPackagePackRequirements) {
				modelChanged();
				break;
			}
		}
	}

	/**
	 * A null input means no package has been shown yet, so there is nothing to refresh. Widget
	 * work is posted to the UI thread by updateVersionsUiThread.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> created,
			Set<ModelObject> deleted) {
		DeliveryPackage dp = (DeliveryPackage) versionsViewer.getInput();
		if (dp != null) {
			SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(dp);
			if (containsSoftwarePack(primaryPackReference, created)
					|| containsSoftwarePack(primaryPackReference, deleted)) {
				updateVersionsUiThread();
			}
		}
	}

	/**
	 * Only SoftwarePackVersion entries count, matched by comparing their pack's id with the given
	 * pack's id. All other model objects in the set are ignored.
	 */
	private boolean containsSoftwarePack(SoftwarePack swp, Set<ModelObject> set) {
		if (!set.isEmpty()) {
			for (ModelObject mo : set) {
				if (mo instanceof SoftwarePackVersion) {
					SoftwarePackVersion spv = (SoftwarePackVersion) mo;
					if (swp.getId().equals(spv.getSoftwarePack().getId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void updateVersionsUiThread() {
		// The first check avoids asking a disposed control for its display. The check inside run
		// covers disposal between posting and execution.
		if (!versionsViewer.getControl().isDisposed()) {
			versionsViewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!versionsViewer.getControl().isDisposed()) {
						// refresh(true) also updates labels, and the radio and checked row are
						// then recomputed from the current model object.
						versionsViewer.refresh(true);
						if (versionsViewer.getInput() != null) {
							setInitialRadioSelection(getModelObject());
							setInitialCheckedVersion(getModelObject());
						}
					}
				}
			});
		}
	}

	/**
	 * Shows a single unlabelled column of version strings, sorted from greatest to least by
	 * SoftwarePackVersion.compareTo.
	 */
	private class VersionsVisualization extends
			TraditionalTransTableVisualization<SoftwarePackVersion, VersionsColumn> {

		private TransCheckboxTableViewer viewer;

		public VersionsVisualization(ITransBrandingProvider branding) {
			super("versions", branding, VersionsColumn.class); //$NON-NLS-1$
		}

		@Override
		protected String getText(SoftwarePackVersion element,
				VersionsColumn columnIdentifier) {
			SoftwarePackVersionBranding branding = element.getBranding();
			return branding.getVersion();
		}

		@Override
		protected int compare(SoftwarePackVersion elem1,
				SoftwarePackVersion elem2) {
			// Null elements sort after non-null ones. Negating compareTo reverses the natural
			// order: if elem1.compareTo(elem2) is negative, the result is positive and elem1 is
			// placed after elem2.
			if (elem1 == elem2)
				return 0;
			if (elem1 == null)
				return 1;
			if (elem2 == null)
				return -1;
			return -1 * elem1.compareTo(elem2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				VersionsColumn columnIdentifier, TransTableViewer viewer) {
			switch (columnIdentifier) {
			case VERSION:
				// The single column takes all the width, with weight 100, and remains resizable.
				return new ColumnWeightData(100, true);
			default:
				return null;
			}
		}

		@Override
		protected String getColumnHeader(VersionsColumn columnIdentifier) {
			switch (columnIdentifier) {
			case VERSION:
				return getDashboard().getConfiguration().get(PackageDetailsKeys.PRIMARY_HEADER_VERSION);
			default:
				return ""; //$NON-NLS-1$
			}
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			// The viewer is kept in a field because setupViewer, called next, adds columns and the
			// sorter to it.
			viewer = new TransRadioTableViewer("primarypackversions", branding, //$NON-NLS-1$
					getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return viewer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			// The header text and layout data are applied only when they are non-null.
			for (VersionsColumn columnIdentifier : VersionsColumn.values()) {
				TransTableViewerColumn tvc = new TransTableViewerColumn(viewer,
						SWT.NONE);
				tvc.setLabelProvider(getLabelProvider(columnIdentifier));
				tvc.getColumn().setAlignment(
						getColumnAlignment(columnIdentifier));

				String header = getColumnHeader(columnIdentifier);
				if (header != null)
					tvc.getColumn().setText(header);
				ColumnLayoutData layout = getColumnLayoutData(
						columnIdentifier, viewer);
				if (layout != null) {
					tvc.getColumn().setLayoutData(layout);
				}
			}
			if (parent instanceof ITransBackgroundContributor) {
				viewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			}
			// The sorter delegates to this visualization, so rows follow the reversed compare
			// order above.
			TraditionalViewerSorter sorter = new TraditionalViewerSorter(this);
			viewer.setSorter(sorter);
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			TransTableRowRenderer renderer = new TransTableRowRenderer(
					getRowHeight());
			// The header row is hidden, so the header text set in setupViewer is not displayed.
			renderer.setShowHeader(false);
			return renderer;
		}

	}

}
