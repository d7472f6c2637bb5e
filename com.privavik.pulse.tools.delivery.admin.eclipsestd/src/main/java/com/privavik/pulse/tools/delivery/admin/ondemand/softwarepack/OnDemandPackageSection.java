/*
 * Edits two settings of an on-demand delivery package: the Eclipse versions it targets, shown as a
 * checkbox table, and whether it is the drag-to-install package, shown as a toggle.
 * doCreateControls builds the widgets and wires user edits to ApplyVersionsChange and
 * ApplyDragToInstallChange, which write back into the package. modelChanged goes the other way,
 * loading the package into the widgets and then re-running validation. Validation errors are kept
 * in the package's PendingErrors decorator under two keys, and updateErrorIndicators mirrors them
 * onto control decorations and the group's error message. While the group is alive, the section
 * also listens to DeliveryDataService and reloads on the UI thread when eclipse-discovery pack
 * versions change.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.NotCommitedException;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageOnDemand;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.VersionLabel;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

public class OnDemandPackageSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener {

	/**
	 * Posted through asyncExec, so by the time it runs the table may be disposed or not yet given
	 * input; the reload is skipped in either case.
	 */
	private final class SetModelObjectRunnable implements Runnable {
		@Override
		public void run() {
			if (!targetVersionsViewer.getControl().isDisposed()
					&& (targetVersionsViewer.getInput() != null)) {
				setModelObject(getModelObject());
			}
		}
	}

	/**
	 * Keys of the PendingErrors map that checkErrors, validateVersions, validateDragToInstall and
	 * updateErrorIndicators all look up, so each key must stay identical across those methods.
	 */
	private static final String ERROR_KEY_NO_SELECTED_ECLIPSE_VERSIONS = "on.demand.no.selected.eclipse.versions";
	private static final String ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL = "on.demand.multiple.drag.to.install";

	private TransGroup group;

	private TransCheckboxTableViewer targetVersionsViewer;
	private TransToggleWithDetails enableDragToInstall;

    private ApplyVersionsChange applyVersionsChange;
	private ControlDecoration dragToInstallDecorator;
	private ControlDecoration targetVersionsDecorator;
	private ApplyDragToInstallChange dragToInstallChange;
	/**
	 * Not installed as the table's content provider; modelChanged only calls its getVersions to
	 * compute the list of selectable versions.
	 */
	private EclipseVersionsContentProvider eclipseVersionsProvider;

	public OnDemandPackageSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("eclipseversionsgroup", getDashboard().getBranding(),
				parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 40;
		group.setLayoutData(gd);
		// Single column, so the label, the table and the toggle stack vertically in the group.
		GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout(1,
				false));
		group.setLayout(layout);
		group.setText(getDashboard()
				.getConfiguration()
				.get(PackageDetailsKeys.ON_DEMAND_PACKAGE_TARGET_ECLIPSES_GROUP_TITLE));

		TransLabel instructions = new TransLabel(getDashboard().getBranding(),
				group);
		GridData labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		instructions.setLayoutData(labelLayoutData);
		labelLayoutData.horizontalIndent = 4;
		instructions.setBackgroundContributor(group);
		instructions.setText("Select the versions of Eclipse into which this on-demand package can be installed.");

		targetVersionsViewer = new OnDemandEclipseVersionsVisualization(
				"versions", getDashboard().getBranding()).createViewer(group);
		GridData versionsGroupLayoutData = new GridData(SWT.FILL, SWT.FILL,
				true, true);
		// A negative indent pulls the table up against the instruction label above it.
		versionsGroupLayoutData.verticalIndent = -10;
		targetVersionsViewer.getTable().setLayoutData(versionsGroupLayoutData);
		targetVersionsViewer.getTable().setBackgroundContributor(group);
		eclipseVersionsProvider = new EclipseVersionsContentProvider();
		// ArrayContentProvider is used because modelChanged later supplies the versions as a plain
		// array.
		targetVersionsViewer.setContentProvider(new ArrayContentProvider());
		applyVersionsChange = new ApplyVersionsChange(targetVersionsViewer);
		// Check changes in the table go through the inherited helper to applyVersionsChange, which
		// refuses to apply when nothing is checked.
		addApplyingCheckStateListener(targetVersionsViewer, applyVersionsChange);
		// Each check change only triggers a redraw of the whole group.
		ICheckStateListener enableListener = new ActionEnablementListener(group);
		targetVersionsViewer.addCheckStateListener(enableListener);
		// Setting the root gives the viewer a non-null input, which SetModelObjectRunnable
		// requires before it will reload.
		targetVersionsViewer.setInput(AdminConsoleRoot.getRoot());

		CheckAllAction checkAll = new CheckAllAction<DeliveryPackage>(
				targetVersionsViewer, getDashboard(), this);
		group.addAction(checkAll);
		CheckNoneAction checkNone = new CheckNoneAction<DeliveryPackage>(
				targetVersionsViewer, getDashboard(), this);
		group.addAction(checkNone);

		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_software_eclipse_targets));

		enableDragToInstall = new TransToggleWithDetails("dragtoinstall",
						getDashboard(),
						group,
						PackageDetailsKeys.ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_ICON_54,
						PackageDetailsKeys.ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_TOGGLE_TITLE,
						PackageDetailsKeys.ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_TOGGLE_SUBTITLE);


		enableDragToInstall.setBackgroundContributor(group);
		GridData enableToggleLayoutData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		enableToggleLayoutData.verticalIndent = 4;
		enableDragToInstall.setLayoutData(enableToggleLayoutData);
		dragToInstallChange = new ApplyDragToInstallChange();
        addApplyingSelectionListener(enableDragToInstall, dragToInstallChange);

		// Both decorations start hidden and without an image; updateErrorIndicators shows or hides
		// them, and showErrorDecorator supplies the error image the first time one is shown.
		targetVersionsDecorator = new ControlDecoration(
				targetVersionsViewer.getTable(), SWT.LEFT | SWT.TOP);
		dragToInstallDecorator = new ControlDecoration(
				enableDragToInstall.getToggle(), SWT.LEFT | SWT.TOP);

		// Without the dispose listener below, the service would keep calling back into a section
		// whose widgets are gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(OnDemandPackageSection.this);
			}
		});

		return group;
	}

	/**
	 * Refreshes when an updated package has this package's id, or when no package is set yet, in
	 * which case modelChanged returns at once. If several matching packages arrive in one call,
	 * modelChanged runs once for each.
	 */
	protected void modelUpdated(ModelObject... updatedObjects) {
		DeliveryPackage thisPackage = getModelObject();
		for (ModelObject updated : updatedObjects) {
			if (updated instanceof DeliveryPackage) {
				if(thisPackage == null || ((DeliveryPackage)updated).getId().equals(thisPackage.getId())){
					// refresh the control when the model object is updated
					modelChanged();
				}
			}
		}
	}

	/**
	 * Rebuilds the widgets from the package. Versions in every secondary pack are collected, but
	 * each one counts only if it matches a selectable Eclipse version. For example, ids "4.2.0"
	 * and "9.9.0" with only 4.2.0 selectable check just the 4.2.0 row. The toggle is then set from
	 * the on-demand flag, checkErrors restores any pending invalid state, and validate runs.
	 */
	protected void modelChanged() {
		DeliveryPackage p = getModelObject();
		if (p == null) {
			return;
		}
		SortedSet<DeliveryPackageReferencedPack> secondaryPacks = p
				.getSecondaryPacks();
		SortedSet<VersionLabel> targetVersions = new TreeSet<VersionLabel>();
		SortedSet<VersionLabel> eclipseVersions = eclipseVersionsProvider.getVersions(AdminConsoleRoot.getRoot());
		for (DeliveryPackageReferencedPack secondary : secondaryPacks) {

			//Check for Discovery Pack
			DeliveryPackagePackVersions secondaryVersions = secondary
					.getVersions();
			if (secondaryVersions == null) {
				continue;
			}
			// Check for discovery versions
			SortedSet<IDValue> versions = secondaryVersions.getVersions();
			if(versions == null){
				continue;
			}
			for (IDValue version : versions) {
				// An id that is not in OSGi version syntax makes this constructor throw
				// IllegalArgumentException.
				Version targetVersion = new Version(version.getId());
				for(VersionLabel availableEclipseVersion : eclipseVersions){
					// Adding the matching label from eclipseVersions, not a new one, keeps the
					// checked elements identical to the objects given to the viewer as input.
					if(targetVersion.equals(availableEclipseVersion.getVersion())){
						targetVersions.add(availableEclipseVersion);
						break;
					}
				}
			}
		}
		// The input must be replaced before checking, because checking elements that are not in
		// the current input has no effect.
		targetVersionsViewer.setInput(eclipseVersions.toArray());
		targetVersionsViewer.setCheckedElements(targetVersions.toArray());

		DeliveryPackageOnDemand onDemand = p.getOnDemand();

		boolean enableDragToInstallVal = false;
		if (onDemand != null) {
			enableDragToInstallVal = onDemand.hasDragToInstall();
		}
		enableDragToInstall.setSelected(enableDragToInstallVal);

		checkErrors();
		validate();
	}

	/**
	 * The model holds only valid committed choices, so without this an error the user left pending
	 * would vanish from view. An empty-selection error clears all checks again, and a
	 * drag-to-install conflict turns the toggle back on.
	 */
	private void checkErrors() {
		Map<String, CommitError> errors = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject())
				.getErrors();
		if (errors.containsKey(ERROR_KEY_NO_SELECTED_ECLIPSE_VERSIONS)) {
			targetVersionsViewer.setCheckedElements(new Object[0]);
		}
		if (errors.containsKey(ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL)) {
			enableDragToInstall.setSelected(true);
		}
	}

	private boolean validate() {
		// Both checks run before either result is tested, so both error decorations are updated
		// even when the first check fails.
		boolean versionValid = validateVersions();
		boolean dragToInstallValid = validateDragToInstall();
		
		// apply changes
		if(dragToInstallValid){
			// Applies only when the toggle is selected and the model either has no on-demand part
			// or differs from the toggle, so a cleared toggle is never written back from here. For
			// example, a null on-demand part with the toggle on leads to one apply.
			if( (getModelObject().getOnDemand() == null ||
					/* Don't re-apply changes unless we need to */
					getModelObject().getOnDemand().hasDragToInstall() != enableDragToInstall.getSelection())
					/* Make sure something actually changed */
					&& (enableDragToInstall.getSelection())){
				applyChanges(dragToInstallChange);
			}
		}
		
		if (!versionValid) {
			return false;
		}
		if (!dragToInstallValid) {
			return false;
		}
		return true;
	}

	/**
	 * Valid when the toggle is off. When it is on, the package is valid if its latest committed
	 * copy already has drag-to-install, or else if no other active package has it. In that
	 * committed case no other package is scanned. Each path updates the PendingErrors entry and
	 * the indicators before returning.
	 */
	private boolean validateDragToInstall() {
		IConfigurationContext context = getDashboard()
				.getConfiguration();
		PendingErrors decorator = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());
		if (enableDragToInstall.getSelection()) {
			DeliveryPackage latest = null;
			// A NotCommitedException or any other failure leaves latest null, so the check falls
			// back to scanning the other packages. Only the second kind is logged, at WARNING.
			try {
				latest = (DeliveryPackage) DeliveryDataService.getInstance()
						.getLatestFromServer(getModelObject());
			} catch (NotCommitedException e) {
				// ignored, there is no committed version to compare with
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Unable to get latest from server for Delivery Package "
										+ getModelObject().getBranding()
												.getTitle(), e);
			}

			if (latest != null && latest.getOnDemand() != null
					&& latest.getOnDemand().hasDragToInstall()) {
				decorator
						.removeError(ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL);
				updateErrorIndicators();
				return true;
			} else {

				AdminConsoleRoot root = AdminConsoleRoot.getRoot();
				// Only packages passed by the ACTIVE filter are compared; the first one found with
				// drag-to-install produces the error.
				SortedSet<DeliveryPackage> packages = root.getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
				String id = getModelObject().getId();
				for (DeliveryPackage pack : packages) {
					// The local copy of this package may already carry the flag, so it is skipped.
					if (pack.getId().equals(id)) {
						// the package under change
						continue;
					}
					DeliveryPackageOnDemand posd = pack.getOnDemand();
					if (posd != null && posd.hasDragToInstall()) {
						//There is another onDemand Pack whose drag to Install 
						//is enabled, and the Drag to Install Option in the 
						//current Package is set to true.
						decorator.addError(
								ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL,
								MessageFormat
										.format(context
												.get(PackageDetailsKeys.ON_DEMAND_PACKAGE_ERROR_MULTIPLE_DRAG_TO_INSTALL),
												pack.getBranding().getTitle()),
								getModelObject());
						updateErrorIndicators();
						return false;
					}
				}
			}

		}

		decorator.removeError(ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL);
		updateErrorIndicators();
		return true;
	}

	/**
	 * At least one checked row is required. ApplyVersionsChange.apply also calls this as its gate,
	 * so an empty selection both records the error and blocks the write.
	 */
	private boolean validateVersions() {
		IConfigurationContext context = getDashboard()
				.getConfiguration();
		PendingErrors decorator = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());

		if (targetVersionsViewer.getCheckedElements().length > 0) {
			decorator.removeError(ERROR_KEY_NO_SELECTED_ECLIPSE_VERSIONS);
			updateErrorIndicators();
			return true;
		} else {
			decorator.addError(ERROR_KEY_NO_SELECTED_ECLIPSE_VERSIONS,
					context.get(PackageDetailsKeys.ON_DEMAND_PACKAGE_ERROR_NO_SELECTED_ECLIPSE_VERSIONS), getModelObject());
			updateErrorIndicators();
			return false;
		}
	}

	/**
	 * Counts the pending errors owned by this section. With none, the group message is hidden.
	 * With one, the group gets an empty message and the text sits on that control's decoration.
	 * With two, the group shows the shared multiple-errors text.
	 */
	private void updateErrorIndicators() {
		PendingErrors decorator = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());
		int count = 0;

		CommitError noSelectedVersionsError = decorator.getErrors().get(
				ERROR_KEY_NO_SELECTED_ECLIPSE_VERSIONS);
		if (noSelectedVersionsError == null) {
			targetVersionsDecorator.hide();
		} else {
			showErrorDecorator(targetVersionsDecorator,
					noSelectedVersionsError.getTitle());
			count++;
		}

		CommitError multipleDragToInstall = decorator.getErrors().get(
				ERROR_KEY_MULTIPLE_DRAG_TO_INSTALL);
		if (multipleDragToInstall == null) {
			dragToInstallDecorator.hide();
		} else {
			showErrorDecorator(dragToInstallDecorator,
					multipleDragToInstall.getTitle());
			count++;
		}
		switch (count) {
		case 0:
			group.hideErrorMessage();
			break;
		case 1:
			group.setErrorMessage("");
			break;
		default:
			group.setErrorMessage(getDashboard()
					.getConfiguration()
					.get(AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS));
			break;
		}
	}

	@Override
	public void showErrorDecorator(ControlDecoration decoration, String message) {
		if (message != null) {
			decoration.setDescriptionText(message);
			if (decoration.getImage() == null) {
				decoration.setImage(FieldDecorationRegistry.getDefault()
						.getFieldDecoration("DEC_ERROR").getImage());
			}
			decoration.show();
		} else {
			decoration.hide();
		}
	}

	/**
	 * Holds no state but the group, and repaints it after every check change.
	 */
	private static class ActionEnablementListener implements
			ICheckStateListener {
		private final TransGroup actionContainer;

		public ActionEnablementListener(TransGroup actionContainer) {
			this.actionContainer = actionContainer;
		}

		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			actionContainer.redraw();
		}
	}

	/**
	 * getElements answers only for an AdminConsoleRoot input; any other input gives an empty
	 * array.
	 */
	private static class EclipseVersionsContentProvider implements
			IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			
			if(inputElement instanceof AdminConsoleRoot){
				return getVersions((AdminConsoleRoot)inputElement).toArray();
			}
			
			return new Object[0];
		}
		
		/**
		 * Merges two sources into one set. Every eclipse-discovery pack version is labelled with
		 * its branding version. The highest on-demand pack version's minimum discovery versions
		 * are added only when not already found, labelled by micro digit: 4.3.2 becomes "4.3.2
		 * (SR2)", 4.3.1 becomes "4.3.1 (SR1)", and 4.3.0 stays "4.3.0". An "on-demand" pack with
		 * at least one version must exist; otherwise a NullPointerException or
		 * NoSuchElementException is thrown.
		 */
		protected SortedSet<VersionLabel> getVersions(AdminConsoleRoot root){
			// Get the highest version of the on-demand package
			// to generate an initial list of compatible versions of eclipse
			SoftwarePack onDemandPack = root.getPackByID("on-demand");
			
			SortedSet<VersionLabel> foundVersions = new TreeSet<VersionLabel>();

			// Get the discovery versions available
			Set<Version> discoveryEcips = new HashSet<Version>();
			SoftwarePack eclipseDiscoveryPack = root
					.getPackByID("eclipse-discovery");
			if (eclipseDiscoveryPack != null) {
				for (SoftwarePackVersion discoveryVersion : eclipseDiscoveryPack
						.getVersions()) {
					discoveryEcips.add(discoveryVersion.getVersion());
					foundVersions.add(new VersionLabel(discoveryVersion.getVersion(), discoveryVersion.getBranding().getVersion()));
				}
			}
			
			SortedSet<SoftwarePackVersion> onDemandVersions = onDemandPack
					.getVersions();
			// last() is the highest version by the set's own ordering.
			SoftwarePackVersion highest = onDemandVersions.last();

			for (Version version : highest
					.getMinimumEclipseDiscoveryVersions()) {
				// If we can find the version in the list of discovery versions,
				// that means
				// we've already found it above, and don't need to re-add it.
				if (discoveryEcips.contains(version)) {
					continue;
				}

				if (version.getMicro() == 2) {
					foundVersions
							.add(new VersionLabel(version, version + " (SR2)"));
				} else if (version.getMicro() == 1) {
					foundVersions
							.add(new VersionLabel(version, version + " (SR1)"));
				} else {
					foundVersions.add(new VersionLabel(version, version
							.toString()));
				}
			}
			
			return foundVersions;
		}
	}

	/**
	 * Writes the checked versions into the package's eclipse-discovery secondary pack, which is
	 * the only secondary pack it touches. The versions are stored as ids so that modelChanged can
	 * parse them back with new Version.
	 */
	private class ApplyVersionsChange implements
			IApplyModelChanges<DeliveryPackage> {

		private static final String PACK_ID_ECLIPSE_DISCOVERY = "eclipse-discovery";

		private final TransCheckboxTableViewer viewer;

		public ApplyVersionsChange(TransCheckboxTableViewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * Returns null without touching the package when nothing is checked.
		 */
		@Override
		public ModelObject[] apply(DeliveryPackage input) {
			// Only apply when at least one version is selected
			if (validateVersions()) {
				return doApply(input);
			}
			return null;
		}

		/**
		 * For example, checked 4.2.0 and 4.3.1 become the ids "4.2.0" and "4.3.1". The package is
		 * returned only when that set differs from the stored one. Even when null is returned, a
		 * missing secondary-pack set, discovery pack or versions holder may already have been
		 * created on the input.
		 */
		private ModelObject[] doApply(DeliveryPackage input) {
			Object[] checkedElements = viewer.getCheckedElements();
			SortedSet<IDValue> versions = new TreeSet<IDValue>();
			if (checkedElements != null) {

				for (Object o : checkedElements) {
					if (o instanceof VersionLabel) {
						VersionLabel label = (VersionLabel) o;
						// Version.toString here and new Version in modelChanged must round-trip,
						// or checked rows would not be checked again after a reload.
						versions.add(new IDValue(label.getVersion().toString()));
					}
				}
			}
			// Get Secondary Packs
			SortedSet<DeliveryPackageReferencedPack> secondaryPacks = input
					.getSecondaryPacks();

			// Find Eclipse Discovery Pack
			DeliveryPackageReferencedPack discoverySecondaryPack = null;
			if (secondaryPacks != null) {
				Iterator<DeliveryPackageReferencedPack> iter = secondaryPacks
						.iterator();
				while (iter.hasNext()) {
					DeliveryPackageReferencedPack secondary = iter.next();
					if (PACK_ID_ECLIPSE_DISCOVERY.equals(secondary.getId())) {
						discoverySecondaryPack = secondary;
						break;
					}
				}
			} else {
				// The new set is attached to the package before the discovery pack is added to it,
				// so the addition lands in the package.
				secondaryPacks = new TreeSet<DeliveryPackageReferencedPack>();
				input.setSecondaryPacks(secondaryPacks);
			}
			// If no Eclipse Discovery pack is found, add one
			if (discoverySecondaryPack == null) {
				discoverySecondaryPack = new DeliveryPackageReferencedPack();
				discoverySecondaryPack.setId(PACK_ID_ECLIPSE_DISCOVERY);
				secondaryPacks.add(discoverySecondaryPack);
			}

			// Get or create the pack versions
			DeliveryPackagePackVersions discoverySecondaryPackVersions = discoverySecondaryPack
					.getVersions();
			boolean modelObjectChanged = false;
			if (discoverySecondaryPackVersions == null) {
				discoverySecondaryPackVersions = new DeliveryPackagePackVersions();
				discoverySecondaryPack
						.setVersions(discoverySecondaryPackVersions);
			}
			// If no changes, don't apply and don't return a modified
			// delivery package.
			if (!versions.equals(discoverySecondaryPackVersions.getVersions())) {
				discoverySecondaryPackVersions.setVersions(versions);
				modelObjectChanged = true;
			}

			return modelObjectChanged ? new ModelObject[] { input } : null;
		}
	}

	/**
	 * The toggle is read before validation. When valid, an on-demand part is created if missing
	 * and the flag is set to a FlagValue or cleared to null. The package is returned even if the
	 * flag was already in that state. When invalid, null is returned and the package is left
	 * unchanged.
	 */
	public class ApplyDragToInstallChange implements
			IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage input) {
			boolean on = enableDragToInstall.getSelection();

			if (validateDragToInstall()) {
				DeliveryPackageOnDemand pod = input.getOnDemand();
				if (pod == null) {
					pod = new DeliveryPackageOnDemand();
					input.setOnDemand(pod);
				}
				if (on) {
					pod.setDragToInstall(new FlagValue());
				} else {
					pod.setDragToInstall(null);
				}
				return new ModelObject[] { input };
			} else {
				return null;
			}
		}

	}

	/**
	 * Only changed or deleted eclipse-discovery versions matter, since they alter the selectable
	 * list. asyncExec defers the reload to the display thread, where SetModelObjectRunnable
	 * rechecks disposal.
	 */
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> changed,
			Set<ModelObject> deleted) {
		// Are the changes/deleted relevant to us?
		if (containsDiscoveryPackVersion(changed)
				|| containsDiscoveryPackVersion(deleted)) {
			// Refresh the model
			if (targetVersionsViewer != null
					&& !targetVersionsViewer.getControl().isDisposed()) {
				targetVersionsViewer.getControl().getDisplay()
						.asyncExec(new SetModelObjectRunnable());
			}
		}

	}

	/**
	 * Matches on the id of a SoftwarePackVersion only; other model object types are ignored. An
	 * empty set gives false.
	 */
	private boolean containsDiscoveryPackVersion(Set<ModelObject> modelObjects) {
		for (ModelObject mo : modelObjects) {
			if (mo instanceof SoftwarePackVersion) {
				String id = ((SoftwarePackVersion) mo).getId();
				if (id.equals("eclipse-discovery")) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Pushes the current checks through the same inherited applyChanges path as the table's check
     * listener, including the empty-selection gate.
     */
    public void applyTargetVersionChanges() {
        applyChanges(applyVersionsChange);
    }
}
