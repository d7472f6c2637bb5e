/*
 * Builds and drives the editor section that picks which Eclipse standard package, and which
 * version of the eclipse-discovery software pack, a delivery package is based on. The group uses a
 * StackLayout to show one of two pages: a version combo with a radio table of package components
 * for standalone and principal packages, or a read-only image and name of the principal package
 * for secondary ones. Model updates flow through modelChanged into one of the two populate
 * methods, while user edits flow through ApplyVersionChange and ApplyComponentsChange. Those two
 * write the chosen version and component into the package's eclipse-discovery referenced pack. A
 * PendingErrors entry under one shared key records a missing or invalid choice together with the
 * selected version, so the combo can be restored on the next repopulation, and inbound
 * eclipse-discovery version changes trigger that repopulation on the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DelegationAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The section for choosing the Eclipse standard package a delivery package is based on
 */
public class EclipseStdEclipsePackageSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener {

	/**
	 * Key of the pending-error entry shared by validateComponents, populateStandaloneAndPrincipal
	 * and ApplyComponentsChange; the entry's data holds the SoftwarePackVersion that was selected
	 * when the error was raised, possibly null.
	 */
	private static final String ECLIPSE_STD_PACKAGE_MISSING = "eclipse.std.package.missing"; //$NON-NLS-1$

	private TransGroup group;
	private ComboViewer versionsViewer;
	private TransRadioTableViewer componentsViewer;
	/**
	 * Switches the group between basedOnComposite (version and package choice) and
	 * secondaryComposite (based-on display); populate methods set topControl before relayout.
	 */
	private StackLayout stackLayout;
	private Composite groupParent;
	/**
	 * Kept so the group can be excluded from its parent's layout and resized per page; its exclude
	 * flag also serves as the remembered hidden state in syncVisibilityOfGroup.
	 */
	private GridData groupGridData;
	private TransComposite basedOnComposite;
	private TransLabel packImageLabel;
	private TransLabel basePackNameLabel;
	private TransComposite secondaryComposite;
	/**
	 * Only assigned on macOS, so both colors stay null elsewhere when passed to setControlEnabled.
	 */
	private Color gray;
	private Color comboForeground;

	public EclipseStdEclipsePackageSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// Height hint 40 with vertical grab suits the editable page; populateSecondary later
		// switches to a fixed 100 without grab, and populateStandaloneAndPrincipal restores these
		// values.
		group = new TransGroup("packagesgroup",getDashboard().getBranding(), parent); //$NON-NLS-1$
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupGridData.heightHint = 40;
		group.setLayoutData(groupGridData);
		groupParent = parent;
		stackLayout = new StackLayout();
		group.setLayout(stackLayout);
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_GROUP_TITLE));
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_software_eclipse_versions));

		// versions
		basedOnComposite = new TransComposite("basedOnComposite", getDashboard().getBranding(),
								group); //$NON-NLS-1$
		GridLayout layout = GridLayoutUtil
				.toGroupWithTableLayout(new GridLayout(2, false));
		// macOS gets no vertical spacing here and smaller indents below, so the label and combo
		// line up on that platform.
		if("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			layout.verticalSpacing = 0;
		}
		basedOnComposite.setLayout(layout);
		basedOnComposite.setBackgroundContributor(group);

		TransLabel infoLabel = new TransLabel(getDashboard().getBranding(), basedOnComposite);
		infoLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_AVAILABLE_VERSIONS_TEXT));
		infoLabel.setBackgroundContributor(group);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalIndent = 4;
		if(!"macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			data.verticalIndent = 4;
		}
		infoLabel.setLayoutData(data);

		versionsViewer = new ComboViewer(basedOnComposite, SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData data2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		if(!"macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			data2.verticalIndent = 4;
		} else {
			data2.verticalIndent = 2;
		}
		versionsViewer.getCombo().setLayoutData(data2);
		versionsViewer
				.setContentProvider(new SoftwarePackVersionsContentProvider());
		versionsViewer.setLabelProvider(new VersionsLabelProvider());
		versionsViewer.setComparator(new VersionsComparator());
		// Selecting a version runs ApplyVersionChange, whose returned model objects, if any, are
		// the ones to persist.
		addApplyingSelectionListener(versionsViewer, new ApplyVersionChange());
		TransCompatibility.setupControl(versionsViewer.getCombo());

		// packages
		componentsViewer= (TransRadioTableViewer) new ComponentsVisualization(getDashboard().getBranding(), 
				getDashboard().getConfiguration()).createViewer(basedOnComposite);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		componentsViewer.getTable().setLayoutData(gridData);
		componentsViewer.getTable().setBackgroundContributor(group);
		componentsViewer.setContentProvider(new PackagesContentProvider());
		// Changing the radio choice runs ApplyComponentsChange; the filter added next removes
		// rcpdelivery packages from the table.
		addApplyingRadioStateListener(componentsViewer,
				new ApplyComponentsChange());
		componentsViewer.addFilter(new RcpPackageFilter());
		// Both viewers start with no input, so the table is empty until
		// populateStandaloneAndPrincipal sets the combo's input.
		componentsViewer.setInput(null);
		versionsViewer.setInput(null);

		// secondary version
		secondaryComposite = new TransComposite("secondaryComposite", getDashboard().getBranding(), group); //$NON-NLS-1$
		secondaryComposite.setBackgroundContributor(group);
		GridLayout secondaryLayout = GridLayoutUtil.toGroupLayout(new GridLayout(2, false));
		secondaryLayout.horizontalSpacing = 5;
		secondaryComposite.setLayout(secondaryLayout);
		packImageLabel = new TransLabel(getDashboard().getBranding(), secondaryComposite);
		packImageLabel.setBackgroundContributor(group);
		packImageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		TransComposite namesComposite = new TransComposite("namesComposite", getDashboard().getBranding(), secondaryComposite); //$NON-NLS-1$
		namesComposite.setBackgroundContributor(group);
		namesComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		GridLayout namesLayout = new GridLayout();
		namesLayout = GridLayoutUtil.toNoMarginLayout(namesLayout);
		namesLayout.verticalSpacing = 0;
		namesComposite.setLayout(namesLayout);
		TransLabel basedOnLabel = new TransLabel(getDashboard().getBranding(), namesComposite);
		basedOnLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		basedOnLabel.setBackgroundContributor(group);
		basedOnLabel.setText("Based on:"); //$NON-NLS-1$
		basePackNameLabel = new TransLabel(getDashboard().getBranding(), namesComposite);
		basePackNameLabel.setBackgroundContributor(group);
		basePackNameLabel.setLayoutData(
		        new GridData(SWT.FILL, SWT.TOP, true, false));
		getDashboard().getToolkit().makeBold(basePackNameLabel);
		// The editable page is shown first, before any model object has been applied.
		stackLayout.topControl = basedOnComposite;
				
		// Registration is paired with removal on group disposal, so the data service stops calling
		// back into a disposed section.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(EclipseStdEclipsePackageSection.this);
			}
		});
		// Colors used to grey out the read-only combo on macOS; any failure while fetching them is
		// ignored, leaving them null.
		if("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			try {
				gray = TransCompatibility.getManagedColor(versionsViewer.getCombo(), 90, 90, 90);
				comboForeground = TransCompatibility.getForeGroundColor(versionsViewer.getControl());
			} catch(Throwable t) {
			}
		} 
		return group;
	}

	/**
	 * Repopulates only when a DeliveryPackage update actually flips the group's visibility;
	 * updates that leave it unchanged are ignored here.
	 */
	@Override
	protected void modelUpdated(ModelObject... updates) {
		if (updates == null)
			return;
		for (ModelObject updated : updates) {
			if (updated instanceof DeliveryPackage) {
				if (syncVisibilityOfGroup()) {
					modelChanged();
				}
			}
		}
	}

	/**
	 * Chooses a page by package role: secondary packages show what they are based on, all others
	 * get the editable version and package choice.
	 */
	protected void modelChanged() {
		DeliveryPackage dpackage = getModelObject();
		if (dpackage == null)
			return;
		// Called again so direct callers also hide or show the group; when reached from
		// modelUpdated the state is already synced and this call changes nothing.
		syncVisibilityOfGroup();
		if (dpackage.isSecondaryPackage()) {
			populateSecondary(dpackage);
		} else {
			populateStandaloneAndPrincipal(dpackage);
		}
	}

	/**
	 * Looks up the principal package among active packages by the secondary's principal id and
	 * shows its based-on text and 64x64 pack image from its PackageDetailsDecorator.
	 */
	private void populateSecondary(DeliveryPackage dpackage) {
		stackLayout.topControl = secondaryComposite;
		groupGridData.grabExcessVerticalSpace = false;
		groupGridData.heightHint = 100;
		DeliveryPackage rcpPackage = AdminConsoleRoot.getRoot().getPackageByID(dpackage.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		PackageDetailsDecorator decorator =
			rcpPackage.getDecorator(PackageDetailsDecorator.class, rcpPackage);
		String basedOnLabel = decorator.getBasedOn();
		basePackNameLabel.setText(basedOnLabel);
		Image image = decorator.getPackImage(ImageSize.SIZE_64x64);
		packImageLabel.setImage(image);
		groupParent.layout(true, true);
	}

	/**
	 * Fills the editable page: sets enablement, loads the eclipse-discovery pack's versions into
	 * the combo, then either restores a pending error state or selects the version recorded in the
	 * model.
	 */
	private void populateStandaloneAndPrincipal(DeliveryPackage dpackage) {
		stackLayout.topControl = basedOnComposite;
		groupGridData.grabExcessVerticalSpace = true;
		groupGridData.heightHint = 40;
		setSectionEnablement(DelegationAccessControlUtil.isPrincipalSectionEnabled(dpackage));
		if (dpackage.isSecondaryPackage())
			return;
		SoftwarePack softwarePack = AdminConsoleRoot.getRoot().getPackByID(
				"eclipse-discovery"); //$NON-NLS-1$
		versionsViewer.setInput(softwarePack);
		
		// check for error conditions
		PendingErrors decorator =
			getModelObject().getDecorator(PendingErrors.class, getModelObject());
		if (decorator.getErrors().containsKey(ECLIPSE_STD_PACKAGE_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
					PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			CommitError error = decorator.getErrors().get(ECLIPSE_STD_PACKAGE_MISSING);
			versionsViewer.setSelection(error.getData() == null ? new StructuredSelection()
					: new StructuredSelection(error.getData()));
			updateComponents();
			return;
		}
		// No pending error here, so any earlier error banner is removed before reading the saved
		// choice.
		group.hideErrorMessage();
		
		DeliveryPackageReferencedPack rcpSecondary = null;
		for (DeliveryPackageReferencedPack secondaryPack : AdvancedTeamDelegationHelper.getSecondaryPacks(dpackage)) {
			if ("eclipse-discovery".equals(secondaryPack.getId())) { //$NON-NLS-1$
				rcpSecondary = secondaryPack;
				break;
			}
		}
		if (rcpSecondary != null) {
			// The saved version is the greatest id in the referenced pack's sorted version set;
			// for a set holding ids ordered 1.0 then 2.0, 2.0 is taken and matched against each
			// pack version's string form.
			IDValue versionRef = rcpSecondary.getVersions()
					.getVersions().last();
			SoftwarePackVersion versionObject = null;
			for (SoftwarePackVersion version : softwarePack.getVersions()) {
				if (versionRef.getId().equals(version.getVersion().toString())) {
					versionObject = version;
					break;
				}
			}
			// A saved id with no matching pack version leaves the combo empty; components are then
			// not refreshed.
			if (versionObject == null) {
				versionsViewer.setSelection(new StructuredSelection());
			} else {
				versionsViewer.setSelection(new StructuredSelection(
						versionObject));
				updateComponents();
			}
		}
		groupParent.layout(true, true);
	}
	
	/**
	 * Returns the referenced pack with id eclipse-discovery, falling back to the first secondary
	 * pack when none has that id.
	 */
	private DeliveryPackageReferencedPack getDiscoveryPack(DeliveryPackage dpackage) {
		for (DeliveryPackageReferencedPack secondaryPack : AdvancedTeamDelegationHelper.getSecondaryPacks(dpackage)) {
			if ("eclipse-discovery".equals(secondaryPack.getId())) { //$NON-NLS-1$
				return secondaryPack;
			}
		}
		return AdvancedTeamDelegationHelper.getSecondaryPacks(dpackage).first();
	}

	/**
	 * Enables or disables the group's help actions and children together; the combo gets its own
	 * call so its colors follow the enabled state.
	 */
	private void setSectionEnablement(boolean enable) {
	    group.setActionsEnabled(enable);
		group.setChildrenEnabled(enable);
		group.layout(true, true);
		TransCompatibility.setControlEnabled(versionsViewer.getControl(), gray, comboForeground, enable);
	}

	/**
	 * Hides the group while the package's RCP product is enabled and shows it otherwise, returning
	 * true only when the state changed. For example, with RCP enabled and exclude false, exclude
	 * becomes true, the group is hidden and true is returned; a second call returns false.
	 */
	private boolean syncVisibilityOfGroup() {
		DeliveryPackage dpackage = getModelObject();
		if (dpackage == null)
			return false;
		boolean visible = dpackage.isRCPProductEnabled();
		if(visible) {
			if(!groupGridData.exclude) {
				groupGridData.exclude = true;
				group.setVisible(false);
				groupParent.layout(true, true);
				return true;
			}
			return false;
		} else if(groupGridData.exclude) {
			groupGridData.exclude = false;
			group.setVisible(true);
			groupParent.layout(true, true);
			return true;
		}
		return false;
	}

	/**
	 * Shows the selected version's package components, radio-checks the one the eclipse-discovery
	 * pack requires (its first required component id), then revalidates.
	 */
	private void updateComponents() {
		Object selected = ((IStructuredSelection) versionsViewer.getSelection())
				.getFirstElement();
		componentsViewer
				.setInput(selected);
		
		if(selected != null) {
			// check the right item
			SoftwarePackVersion version = (SoftwarePackVersion) selected;
			DeliveryPackageReferencedPack rcpSecondary = null;
			for (DeliveryPackageReferencedPack secondaryPack : AdvancedTeamDelegationHelper.getSecondaryPacks(getModelObject())) {
				if ("eclipse-discovery".equals(secondaryPack.getId())) { //$NON-NLS-1$
					rcpSecondary = secondaryPack;
					break;
				}
			}
			if(rcpSecondary != null) {
				// Only the first required component is used, matching the single-element set
				// written by ApplyComponentsChange.
				String id = rcpSecondary.getRequirements().getComponents().first().getId();
				SoftwarePackVersionComponent comp = version.getComponentByID(id);
				// If the required component is absent from this version nothing is checked, which
				// makes validateComponents raise the missing-package error.
				if(comp != null) {
					componentsViewer.setCheckedElements(new Object[] { comp });
				}
			}
		} else {
			componentsViewer.setCheckedElements(new Object[] { });
		}
		
		validateComponents();
	}
	
	/**
	 * Raises or clears the missing-package error from the current radio state; packages with an
	 * enabled RCP product are skipped, leaving any existing error as it is.
	 */
	private void validateComponents() {
		DeliveryPackageRCPProduct rcpProduct = getModelObject().getRCPProduct();
		if (rcpProduct != null && rcpProduct.isEnabled())
			return;
		
		PendingErrors decorator =
			getModelObject().getDecorator(PendingErrors.class, getModelObject());
		
		// Both error branches store the selected version with the error so
		// populateStandaloneAndPrincipal can reselect it later.
		Object checked[] = componentsViewer.getCheckedElements();
		if (checked.length == 0) {
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) versionsViewer
					.getSelection()).getFirstElement();
			decorator.addError(ECLIPSE_STD_PACKAGE_MISSING,
					getDashboard().getConfiguration().get(
							PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR),
					version);
			group.setErrorMessage(getDashboard().getConfiguration().get(
					PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			return;
		}
		
		// Only the first checked element is examined, as the radio viewer is used for a single
		// choice.
		if(((SoftwarePackVersionComponent) checked[0]).getId().equals("package::rcpdelivery")) { //$NON-NLS-1$
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) versionsViewer
					.getSelection()).getFirstElement();
			decorator.addError(ECLIPSE_STD_PACKAGE_MISSING,
					getDashboard().getConfiguration().get(
							PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR),
					version);
			group.setErrorMessage(getDashboard().getConfiguration().get(
					PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			return;
		}
		
		decorator.removeError(ECLIPSE_STD_PACKAGE_MISSING);
		group.hideErrorMessage();
	}


	/**
	 * Hides every component whose id begins with package::rcpdelivery from the components table.
	 */
	private final class RcpPackageFilter extends ViewerFilter {
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) element;
			if(component.getId().startsWith("package::rcpdelivery")) { //$NON-NLS-1$
				return false;
			}
			return true;
		}
	}

	/**
	 * Compares e2 against e1, so versions appear in descending order of SoftwarePackVersion's own
	 * ordering; other objects fall back to the default comparison.
	 */
	private static class VersionsComparator extends ViewerComparator {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof SoftwarePackVersion
					&& e2 instanceof SoftwarePackVersion) {
				return ((SoftwarePackVersion) e2)
						.compareTo(((SoftwarePackVersion) e1));
			}
			return super.compare(viewer, e1, e2);
		}
	}

	/**
	 * Changing the version persists it only when the newly selected version still contains the
	 * currently required component id. In that case the eclipse-discovery pack's version set is
	 * replaced by this single version and the model object is returned for saving. Otherwise
	 * nothing is saved (null), and the table is refreshed so a package can be chosen.
	 * ApplyComponentsChange then writes the version while the missing-package error is pending.
	 */
	private class ApplyVersionChange implements
			IApplyModelChanges<DeliveryPackage> {
		/**
		 * Runs after the combo selection changes; it reads the new version from the viewer, not
		 * from the model.
		 */
		public ModelObject[] apply(DeliveryPackage modelObject) {
			// adjust the version
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) versionsViewer
					.getSelection()).getFirstElement();
			if(version.getComponents() != null) {
				boolean reset = false;
				// The currently required component id comes from the discovery pack, or from the
				// first secondary pack if none has that id.
				String id = getDiscoveryPack(modelObject)
						.getRequirements().getComponents().first().getId();
				for(SoftwarePackVersionComponent comp : version.getComponents().getComponents()) {
					if(comp.getId().equals(id)) {
						reset = true;
						break;
					}
				}
				
				// Only when the new version still offers that component is the version set
				// replaced with this one version and the package returned for saving.
				if(reset) {
					String selectedVersion = version.getVersion().toString();
					IDValue versionID = new IDValue(selectedVersion);
					SortedSet<IDValue> idValues = new TreeSet<IDValue>();
					idValues.add(versionID);
					getDiscoveryPack(modelObject).getVersions().setVersions(idValues);
					// Reads the required component from the first secondary pack of the section's
					// model object; updateComponents then recomputes the checked row from the
					// discovery pack anyway.
					IDValue component = getModelObject().getSecondaryPacks().first()
							.getRequirements().getComponents().first();
					componentsViewer.setCheckedElements(new Object[] { component });
					updateComponents();
					return new ModelObject[] { modelObject };
				} 
			}
			// Fallback path: the table is reloaded for the new version and nothing is saved; with
			// the old component missing, updateComponents leaves no row checked and validation
			// raises the error.
			componentsViewer.setInput(version);
			updateComponents();
			return null;
		}
	};

	
	/**
	 * Runs after the radio choice changes; writes the chosen component id as the discovery pack's
	 * only requirement and returns the package for saving.
	 */
	private class ApplyComponentsChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage modelObject) {
			Object checked = componentsViewer.getCheckedElements()[0];
			if (checked instanceof SoftwarePackVersionComponent) {
				String componentID = ((SoftwarePackVersionComponent) checked).getId();
				IDValue componentValue = new IDValue(componentID);
				SortedSet<IDValue> idValues = new TreeSet<IDValue>();
				idValues.add(componentValue);
				getDiscoveryPack(modelObject).getRequirements().setComponents(idValues);
				
				PendingErrors decorator =
					getModelObject().getDecorator(PendingErrors.class, getModelObject());
				// A pending missing-package error means the combo's version was never saved by
				// ApplyVersionChange, so it is written here together with the component.
				if(decorator.getErrors().containsKey(ECLIPSE_STD_PACKAGE_MISSING)) {
					group.hideErrorMessage();
					String version = ((SoftwarePackVersion) ((IStructuredSelection) versionsViewer
							.getSelection()).getFirstElement()).getVersion().toString();
					IDValue versionValue = new IDValue(version);
					SortedSet<IDValue> versionIds = new TreeSet<IDValue>();
					versionIds.add(versionValue);
					getDiscoveryPack(modelObject).getVersions().setVersions(versionIds);
				}
				
				// Revalidation follows the model writes so the error reflects the new choice
				// before the package is returned.
				validateComponents();
				return new ModelObject[] { modelObject };
			} else {
				// Non-component selections are only validated; null means nothing is saved.
				validateComponents();
			}
			return null;
		}
	};

	/**
	 * Labels each combo entry with the version string from the version's branding.
	 */
	private static class VersionsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersion) {
				SoftwarePackVersion version = (SoftwarePackVersion) element;
				return version.getBranding().getVersion();
			}
			return super.getText(element);
		}
	}

	/**
	 * Lists only components whose id begins with package::; any input other than a
	 * SoftwarePackVersion, including null, gives an empty table.
	 */
	private class PackagesContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof SoftwarePackVersion) {
				SoftwarePackVersion version = (SoftwarePackVersion) inputElement;
				List<SoftwarePackVersionComponent> comps = new ArrayList<SoftwarePackVersionComponent>();
				if (version.getComponents() != null) {
					for (SoftwarePackVersionComponent comp : version
							.getComponents().getComponents()) {
						if (comp.getId().startsWith("package::")) {
							comps.add(comp);
						}
					}
				}
				return comps.toArray();
			}
			return new Object[] {};
		}

	}

	/**
	 * The components table has exactly this one column.
	 */
	private enum ComponentsColumn {
		COMPONENT
	}

	/**
	 * Supplies the single-column layout, icons, titles, sort order and header for the package
	 * components table.
	 */
	private class ComponentsVisualization extends
			TraditionalTransTableVisualization<SoftwarePackVersionComponent, ComponentsColumn> {
		private TransCheckboxTableViewer viewer;
		public ComponentsVisualization(ITransBrandingProvider branding, IConfigurationContext configuration) {
			super("components",branding, ComponentsColumn.class); //$NON-NLS-1$
		}

		@Override
		protected Image getImage(SoftwarePackVersionComponent object,
				ComponentsColumn column) {
			// Each row shows a 16x16 icon from the component's branding.
			return Activator.getImage(ImageSize.SIZE_16x16, object.getBranding());
		}

		@Override
		protected String getText(SoftwarePackVersionComponent object,
				ComponentsColumn column) {
			return object.getBranding().getTitle();
		}

		@Override
		protected int compare(SoftwarePackVersionComponent e1,
				SoftwarePackVersionComponent e2) {
			return e1.compareTo(e2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(ComponentsColumn column, TransTableViewer tviewer) {
			switch (column) {
			case COMPONENT:
				return new ColumnWeightData(100);
			}
			return null;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}

		@Override
		protected String getColumnHeader(ComponentsColumn column) {
		    switch(column) {
		    case COMPONENT:
		        return getDashboard().getConfiguration().get(
		                PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_AVAILABLE_PACKAGES_COLUMN);
		    }
		    return ""; //$NON-NLS-1$
		}
		
	    /**
	     * Builds the radio viewer before setupViewer, because setupViewer attaches its columns to
	     * this viewer field.
	     */
	    public TransCheckboxTableViewer createViewer(Composite parent) {
	        viewer = new TransRadioTableViewer("eclipsepackage",branding, getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return viewer;
	     }


		@Override
		protected void setupViewer(Composite parent) {
			// One viewer column per enum constant; a null header or layout leaves that column's
			// default in place.
			for (ComponentsColumn column : ComponentsColumn.values()) {
				TransTableViewerColumn tcolumn = new TransTableViewerColumn(viewer,SWT.NONE);
				tcolumn.setLabelProvider(getLabelProvider(column));
				tcolumn.getColumn().setAlignment(getColumnAlignment(column));
				String header = getColumnHeader(column);
				if (header != null)
					tcolumn.getColumn().setText(header);
				ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
				if (layoutData != null) {
					tcolumn.getColumn().setLayoutData(layoutData);
				}
			}
			// Rows take their background from the parent when it contributes one.
			if (parent instanceof ITransBackgroundContributor) {
				viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
			}
			viewer.setSorter(new TraditionalViewerSorter(this));
		}
	}

	/**
	 * May be called off the UI thread, so repopulation is posted with asyncExec and only runs
	 * while the combo is alive and has input, which means the editable page has been populated.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> newObjects, Set<ModelObject> updatedObject) {
		if (containsDiscoveryPackVersion(newObjects) || 
				containsDiscoveryPackVersion(updatedObject)) {
			if (versionsViewer != null && !versionsViewer.getControl().isDisposed()) {
				versionsViewer.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!versionsViewer.getControl().isDisposed() &&
								versionsViewer.getInput() != null) {
							// Reapplying the same model object repopulates the section from
							// current data.
							setModelObject(getModelObject());
						}
					}
				});
			}
		}	
	}
	
	/**
	 * True when any object in the set is a SoftwarePackVersion whose id is eclipse-discovery; an
	 * empty set gives false.
	 */
	private boolean containsDiscoveryPackVersion(Set<ModelObject> input) {
		for (ModelObject mo : input) {
			if (mo instanceof SoftwarePackVersion) {
				SoftwarePackVersion spv = (SoftwarePackVersion) mo;
				String rcpVersion = spv.getId();
				if (rcpVersion.equals("eclipse-discovery")) {
					return true;
				}
			}
		}
		return false;
	}
	

}
