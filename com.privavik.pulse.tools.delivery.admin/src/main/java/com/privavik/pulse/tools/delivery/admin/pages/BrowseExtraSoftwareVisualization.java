/*
 * Shows a searchable tree of software that can be added to a delivery package, environmental
 * policy or marketplace, with an add action, an optional import-site action and an optional help
 * action. setInput feeds the same model object to the tree and to AddAction. Each tree selection
 * change makes AddAction work out whether the selected items are already included in that model,
 * and running it hands them to the selection handler. Typing in the search box schedules
 * ApplyFilterJob, which on the UI thread updates ExposedIUViewFilter, refreshes the tree, expands
 * or collapses it and selects the first matching leaf. One of the createControls methods must run
 * before the search, refresh and enabling methods are used.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransPaintedCanvas;
import com.privavik.pulse.client.trans.ui.TransSearchText;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentCategory;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.ThirdPartyLibraryNode;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DelegationAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ExposedIUsContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ExposedIUsLabelProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class BrowseExtraSoftwareVisualization {

	private final IAdminDashboard dashboard;
	/**
	 * Receives the software chosen by the add action, and says whether optional exposed software
	 * is offered in the tree.
	 */
	private final IPackageSoftwareSelector selectionHandler;

	/**
	 * Created by createControls; until then it is null.
	 */
	private TransSearchText searchText;

	private TreeViewer availableSoftware;
	/**
	 * The one filter instance that the search job reconfigures and that the tree consults on every
	 * refresh.
	 */
	private ExposedIUViewFilter treeFilter;

	/**
	 * Created lazily by getApplyFilterJob and reused, so a later cancel reaches any run still
	 * pending.
	 */
	private ApplyFilterJob applyFilterJob;
	/**
	 * Consulted by ExposedIUViewFilter on every select call; setting it does not refresh the tree
	 * by itself.
	 */
	private ViewerFilter secondaryFilter;
	/**
	 * Null until the protected createControls runs, which is why setInput and refresh check it
	 * before use.
	 */
	private AddAction addAction;

	public BrowseExtraSoftwareVisualization(IAdminDashboard dashboard,
			IPackageSoftwareSelector selectionHandler) {
		this.dashboard = dashboard;
		this.selectionHandler = selectionHandler;
	}

	/**
	 * The group serves as action holder, parent composite and background painter at once. The add
	 * action comes first, then import-site if shown, then a separator and help action only when a
	 * help link is given.
	 */
	public void createControls(TransGroup actions, AdminHelpLink helpLink) {
		AddAction addAction = new AddAction(actions);
		actions.addAction(addAction);

		if (showImportSiteAction()) {
			ImportSiteAction importSiteAction = new ImportSiteAction();
			actions.addAction(importSiteAction);
		}
		if (helpLink != null) {
			actions.addAction(new TransSeparator());
			actions.addAction(new DeliveryHelpAction(dashboard, helpLink));
		}
		createControls(actions, actions, addAction);
	}

	/**
	 * Same action order as the group variant, but the actions go into a separate header while the
	 * controls go into the given composite.
	 */
	public void createControls(TransHeaderWithActions headerActions,
			Composite group, ITransBackgroundContributor headerPainter,
			AdminHelpLink helpLink) {
		AddAction addAction = new AddAction(headerActions);
		headerActions.addAction(addAction);

		if (showImportSiteAction()) {
			ImportSiteAction importSiteAction = new ImportSiteAction();
			headerActions.addAction(importSiteAction);
		}
		if (helpLink != null) {
			headerActions.addAction(new TransSeparator());
			headerActions.addAction(new DeliveryHelpAction(dashboard, helpLink));
		}
		createControls(group, headerPainter, addAction);
	}

	/**
	 * Subclasses can return false to leave the import-site action out of both createControls
	 * variants.
	 */
	protected boolean showImportSiteAction() {
		return true;
	}

	/**
	 * Stores the add action first, so the label provider, the selection listener and the open
	 * listeners all share the instance that setInput later updates.
	 */
	protected void createControls(Composite parent,
			ITransBackgroundContributor headerPainter, AddAction addAction) {
		this.addAction = addAction;
		String filterMessage = dashboard
				.getConfiguration()
				.get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_FILTER_MESSAGE);

		searchText = new TransSearchText("search", dashboard.getBranding(),
				parent, filterMessage);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchText.setBackgroundContributor(headerPainter);
		// For example, typing "abc" quickly cancels and reschedules the job on each keystroke, so
		// the filter runs once, one second after the last change.
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// in case of fast changes of the text we have to avoid updating
				// every character typed
				getApplyFilterJob().cancel();
				getApplyFilterJob().schedule(1000);
			}
		});
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter reschedules the job with no delay. If the delayed run already applied the
				// same text, applyFilter returns early.
				if (e.character == '\n' || e.character == '\r') {
					// Enter applies the filter immediately
					getApplyFilterJob().cancel();
					getApplyFilterJob().schedule();
				}
			}
		});

		// MULTI lets several rows be selected, and AddAction treats them as one list that is
		// either entirely addable or not.
		availableSoftware = new TreeViewer(parent, SWT.BORDER | SWT.MULTI);
		availableSoftware.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		// The handler decides whether the content provider includes optional exposed software.
		availableSoftware
				.setContentProvider(new ExposedIUsContentProvider(
						selectionHandler.allowsOptionalExposedSoftware()));
		availableSoftware
				.setLabelProvider(new ExposedIUsLabelProvider(dashboard, addAction));
		availableSoftware.setComparator(new ExposedIUsComparator());

		treeFilter = new ExposedIUViewFilter();
		availableSoftware.addFilter(treeFilter);
		// Each selection change recomputes whether the add action is enabled.
		availableSoftware.addSelectionChangedListener(addAction);
		IOpenListener openListener = new RunAddActionListener(addAction);
		// The cast holds because RunAddActionListener implements both listener interfaces.
		IDoubleClickListener doubleClickListener = (IDoubleClickListener) openListener;
		// When an access control is found for the parent, both listeners are replaced by its
		// wrappers. Otherwise they are registered unwrapped.
		ITransAccessControl accessControl = AccessControlUtil
				.findAccessControl(parent);
		if (accessControl != null) {
			doubleClickListener = accessControl.wrapDoubleClickListener(
					availableSoftware.getControl(), doubleClickListener);
			openListener = accessControl.wrapOpenListener(
					availableSoftware.getControl(), openListener);
		}

		availableSoftware.addDoubleClickListener(doubleClickListener);
		availableSoftware.addOpenListener(openListener);
	}

	/**
	 * Cancelling first drops any delayed run that is waiting, so the now empty text is applied at
	 * once, hiding search results and collapsing the tree.
	 */
	public void cleanSearch() {
		searchText.setText("");
		getApplyFilterJob().cancel();
		getApplyFilterJob().schedule();
	}

	public void setSecondaryFilter(ViewerFilter secondaryFilter) {
		this.secondaryFilter = secondaryFilter;
	}

	/**
	 * The input is cast to ModelObject, so it must be a ModelObject or null. The tree update is
	 * skipped when the tree is not built or is already disposed.
	 */
	public void setInput(Object input) {
		if (this.addAction != null) {
			this.addAction.setModelObject((ModelObject) input);
		}
		if (availableSoftware != null
				&& !availableSoftware.getTree().isDisposed()) {
			availableSoftware.setInput(input);
		}
	}

	/**
	 * A null input keeps the previous model object. refresh(true) also updates the labels of
	 * existing items.
	 */
	public void refresh(ModelObject input) {
		if (input != null && this.addAction != null) {
			this.addAction.setModelObject(input);
		}
		if (availableSoftware != null
				&& !availableSoftware.getTree().isDisposed()) {
			availableSoftware.refresh(true);
		}
	}

	public void refresh() {
		if (availableSoftware != null
				&& !availableSoftware.getTree().isDisposed()) {
			availableSoftware.refresh(true);
		}
	}

	protected ApplyFilterJob getApplyFilterJob() {
		if (applyFilterJob == null) {
			applyFilterJob = new ApplyFilterJob();
		}
		return applyFilterJob;
	}

	public TransSearchText getSearchText() {
		return searchText;
	}

	public TreeViewer getTreeViewer() {
		return availableSoftware;
	}

	protected ImageKey getAddActionImageKey() {
		return AdminConsoleKeys.COMMON_ADD_16;
	}

	protected String getAddActionLabel() {
		return dashboard
				.getConfiguration()
				.get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_ADD_SOFTWARE_ACTION_TEXT);

	}

	/**
	 * Needs createControls to have run, since the tree is used without a null check.
	 */
	public void setEnabled(boolean boo) {
		availableSoftware.getTree().setEnabled(boo);
	}

	/**
	 * Toolbar action, selection listener and addability check in one. It tracks the current
	 * selection and its own enabled flag, and redraws its host whenever that flag changes.
	 */
	private final class AddAction implements ITransAction,
			ISelectionChangedListener, IAddabilityVerifier {
		/**
		 * Redrawn so that the host repaints the action in its new enabled state.
		 */
		private final TransPaintedCanvas group;

		private boolean enabled;
		/**
		 * Null when the selection is empty, contains any non-addable element, or the package
		 * forbids software delegation.
		 */
		private List<ModelObject> currentSelected;
		private ModelObject modelObject;

		public AddAction(TransPaintedCanvas group) {
			this.group = group;
		}

		@Override
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration()
					.get(getAddActionImageKey()));
		}

		@Override
		public String getText() {
			return getAddActionLabel();
		}

		/**
		 * The local copy matters because setSelection fires selectionChanged, which replaces
		 * currentSelected. Reselecting the same items then recomputes the enabled state against
		 * the updated model.
		 */
		@Override
		public void run(int selectedItems, int totalItems) {
			List<ModelObject> tmpSelected = currentSelected;
			selectionHandler.addSelectedSoftware(tmpSelected);
			availableSoftware.setSelection(new StructuredSelection(tmpSelected));
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// When the package does not allow delegation of its software section, the selection is
			// cleared and the action disabled before returning.
			if (modelObject instanceof DeliveryPackage) {
				DeliveryPackage dpModel = (DeliveryPackage) modelObject;
				if (!DelegationAccessControlUtil.isPackageSectionAllowed(
						dpModel, DelegationAccessControlUtil.PackageDelegationSettings.SOFTWARE)) {
					currentSelected = null;
					if (enabled) {
						enabled = false;
						group.redraw();
					}
					return;
				}
			}
			// The loop is all-or-nothing. Selecting an ExposedIU together with a
			// SoftwarePackVersion resets the list to null, which disables the action.
			List<?> selection = ((IStructuredSelection) event.getSelection())
					.toList();
			currentSelected = null;
			for (Object object : selection) {
				if (object instanceof ExposedSoftware
						|| object instanceof ExposedIU
						|| object instanceof SoftwarePackVersionComponent
						|| object instanceof OptionalRequirement) {

					if (currentSelected == null)
						currentSelected = new ArrayList<ModelObject>();
					currentSelected.add((ModelObject) object);
				} else {
					currentSelected = null;
					break;
				}
			}

			// isNotYetAdded returns false for a null list, so an empty or mixed selection disables
			// the action.
			boolean newEnabled = isNotYetAdded(currentSelected);
			if (newEnabled != enabled) {
				enabled = newEnabled;
				group.redraw();
			}
		}

		/**
		 * Chooses the check by model type. A DeliveryPackage checks its included IUs, software and
		 * pack components. An EnvironmentalPolicy checks its extra software and extra components.
		 * A null model or a Marketplace accepts any selection, and any other model type rejects
		 * it.
		 */
		public boolean isNotYetAdded(List<ModelObject> selected) {
			boolean newEnabled = false;
			if (selected != null) {
				if (modelObject instanceof DeliveryPackage) {
					DeliveryPackage dpModel = (DeliveryPackage) modelObject;
					// Copies into new sorted sets so the principal package's IUs can be merged
					// without changing the package's own collections.
					SortedSet<DeliveryPackageIncludeExposedSoftware> exposedSoftware = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
					SortedSet<DeliveryPackageIncludeExposedIU> iusSet = new TreeSet<DeliveryPackageIncludeExposedIU>();
					if (dpModel.getIncludedSoftware() != null) {
						exposedSoftware.addAll(dpModel.getIncludedSoftware());
					}
					if (dpModel.getIncludedIUs() != null) {
						iusSet.addAll(dpModel.getIncludedIUs());
					}

					// For a secondary package, only the principal's included IUs are merged here.
					// Its pack components are checked in canAddComponents, and its included
					// software is not consulted.
					if (dpModel.isSecondaryPackage()) {
						DeliveryPackage principalPackage = AdminConsoleRoot
								.getRoot().getPackageByID(
										dpModel.getPrincipalPackageId()
												.getId(),
										AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
						if (principalPackage.getIncludedIUs() != null) {
							iusSet.addAll(principalPackage.getIncludedIUs());
						}
					}

					// Short-circuits, so the component checks run only when no selected IU or
					// software is already present.
					newEnabled = canAddExposedIUs(iusSet, selected)
							&& canAddExposedSoftware(exposedSoftware, selected)
							&& canAddComponents(dpModel, selected);
				} else if (modelObject instanceof EnvironmentalPolicy) {
					EnvironmentalPolicy dpModel = (EnvironmentalPolicy) modelObject;
					DeliveryPackageExtraSoftware exposedSoftwareExtras = dpModel
							.getExtraSoftware();
					// With no extra software the result rests only on the component check.
					newEnabled = true;
					if (exposedSoftwareExtras != null) {
						newEnabled = canAddExposedIUs(
								exposedSoftwareExtras.getIncludedIUs(),
								selected)
								&& canAddExposedSoftware(
										exposedSoftwareExtras.getIncludedSoftware(),
										selected);
					}
					boolean canAddComponents = canAddComponents(dpModel,
							selected);
					newEnabled = newEnabled && canAddComponents;
				} else if (modelObject == null
						|| modelObject instanceof Marketplace) {
					newEnabled = true;
				}

			}
			return newEnabled;
		}

		/**
		 * Returns false at the first selected component whose id equals an extra component's id.
		 * For example, selecting a component with id "c1" when the policy holds "c1" disables the
		 * action.
		 */
		private boolean canAddComponents(EnvironmentalPolicy dpModel,
				List<ModelObject> sel) {
			for (ModelObject modelObject : sel) {
				if (modelObject instanceof SoftwarePackVersionComponent) {
					SoftwarePackVersionComponent selectedComponent = (SoftwarePackVersionComponent) modelObject;
					SortedSet<EnvironmentalPolicyComponent> components = dpModel
							.getExtraComponents();
					if (components != null && !components.isEmpty()) {
						for (EnvironmentalPolicyComponent comp : components) {
							if (comp.getId().equals(selectedComponent.getId())) {
								return false;
							}
						}
					}
				}
			}
			return true;
		}

		/**
		 * Checks each selected component against the primary pack's required components. For a
		 * secondary package it also checks the principal package's primary pack, skipping that
		 * check when no principal is found.
		 */
		private boolean canAddComponents(DeliveryPackage dpModel,
				List<ModelObject> sel) {
			for (ModelObject modelObject : sel) {
				if (modelObject instanceof SoftwarePackVersionComponent) {
					SoftwarePackVersionComponent selectedComponent = (SoftwarePackVersionComponent) modelObject;
					DeliveryPackagePackRequirements requirements = AdvancedTeamDelegationHelper
							.getPrimaryPack(dpModel).getRequirements();
					if (requirements != null
							&& requirements.getComponents() != null) {
						for (IDValue comp : requirements.getComponents()) {
							if (comp.getId().equals(selectedComponent.getId())) {
								return false;
							}
						}
					}
					if (dpModel.isSecondaryPackage()) {
						DeliveryPackage secondaryPckg = dpModel;
						AdminConsoleRoot root = AdminConsoleRoot.getRoot();
						DeliveryPackage principalPackage = root
								.getPrincipalPackageFor(secondaryPckg);
						if (principalPackage != null) {
							DeliveryPackagePackRequirements requirementsPrincipal = principalPackage
									.getPrimaryPack()
									.getRequirements();
							if (requirementsPrincipal != null
									&& requirementsPrincipal.getComponents() != null) {
								for (IDValue comp : requirementsPrincipal
										.getComponents()) {
									if (comp.getId().equals(
											selectedComponent.getId())) {
										return false;
									}
								}
							}
						}
					}
				}
			}
			return true;
		}

		/**
		 * A null set lets every element through. An ExposedSoftware is blocked when an entry with
		 * the same software id and parent pack id is included. An OptionalRequirement is blocked
		 * when the entry for its owning software lists the requirement's id as optional. A
		 * requirement whose software is not included at all stays addable.
		 */
		private boolean canAddExposedSoftware(
				SortedSet<DeliveryPackageIncludeExposedSoftware> exposedSoftware,
				List<ModelObject> sel) {
			boolean canExecuteOperations = true;
			for (ModelObject modelObject : sel) {
				if (exposedSoftware == null) {
					continue;
				}
				if (modelObject instanceof ExposedSoftware) {
					ExposedSoftware vers = (ExposedSoftware) modelObject;
					DeliveryPackageIncludeExposedSoftware exposedIUAux = new DeliveryPackageIncludeExposedSoftware();
					exposedIUAux
							.setReference(((SoftwarePackVersion) vers.getParent())
									.getId());
					exposedIUAux.setId(vers.getSoftwareId());
					boolean contains = isExposedSoftwareIncluded(
							exposedSoftware, exposedIUAux);
					if (contains) {
						canExecuteOperations = false;
						break;
					}
				}
				if (modelObject instanceof OptionalRequirement) {
					OptionalRequirement requirement = (OptionalRequirement) modelObject;
					ExposedSoftware vers = requirement.getParent().getParent();
					SoftwarePackVersion softwarePack = (SoftwarePackVersion) vers
							.getParent();

					// Example: requirement "r1" under software "s" in pack "p", with an included
					// entry of id "s", reference "p" and optional ["r1"], sets the result to
					// false. The break ends only this inner scan, and the result stays false for
					// the remaining elements.
					for (DeliveryPackageIncludeExposedSoftware includedSoft : exposedSoftware) {
						if (includedSoft.getId().equals(vers.getSoftwareId())
								&& includedSoft.getReference().equals(
										softwarePack.getId())) {
							if (includedSoft.getOptional() != null) {
								for (IDValue optionalReq : includedSoft
										.getOptional()) {
									if (optionalReq.getId().equals(
											requirement.getId())) {
										canExecuteOperations = false;
									}
								}
							}

							break;
						}
					}

				}
			}
			return canExecuteOperations;
		}

		/**
		 * Matches by id and reference through match rather than through the sorted set's own
		 * lookup.
		 */
		private boolean isExposedSoftwareIncluded(
				SortedSet<DeliveryPackageIncludeExposedSoftware> exposedSoftware,
				DeliveryPackageIncludeExposedSoftware exposedIUAux) {
			for (DeliveryPackageIncludeExposedSoftware exposedSoftware2 : exposedSoftware) {
				if (match(exposedSoftware2, exposedIUAux)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks if two exposed software objects are referring to same exposed
		 * software
		 */
		public boolean match(DeliveryPackageIncludeExposedSoftware first,
				DeliveryPackageIncludeExposedSoftware second) {
			// The same instance matches at once. Otherwise both id and reference must be equal.
			if (first == second)
				return true;

			if (!first.getId().equals(second.getId()))
				return false;

			return first.getReference().equals(second.getReference());
		}

		/**
		 * The probe's reference is the parent's id, whether the parent is a third-party library
		 * version or, in every other case, a SoftwarePackVersion. Its id is the installable unit
		 * id. The first already-included IU disables the action.
		 */
		private boolean canAddExposedIUs(
				SortedSet<DeliveryPackageIncludeExposedIU> iusSet,
				List<ModelObject> sel) {
			boolean canExecuteOperations = true;
			for (ModelObject modelObject : sel) {
				if (iusSet == null) {
					continue;
				}
				if (modelObject instanceof ExposedIU) {
					ExposedIU vers = (ExposedIU) modelObject;
					DeliveryPackageIncludeExposedIU exposedIUAux = new DeliveryPackageIncludeExposedIU();
					Object parent = vers.getParent();
					if (parent instanceof ThirdPartyLibraryVersion) {
						ThirdPartyLibraryVersion parentOf = (ThirdPartyLibraryVersion) parent;
						exposedIUAux.setReference(parentOf.getId());
					} else {
						exposedIUAux
								.setReference(((SoftwarePackVersion) parent)
										.getId());
					}
					exposedIUAux.setId(vers.getInstallableUnitId());
					if (isExposedIUIncluded(iusSet, exposedIUAux)) {
						canExecuteOperations = false;
						break;
					}
				}
			}
			return canExecuteOperations;
		}

		private boolean isExposedIUIncluded(
				SortedSet<DeliveryPackageIncludeExposedIU> iusSet,
				DeliveryPackageIncludeExposedIU exposedIUAux) {
			for (DeliveryPackageIncludeExposedIU exposedIU2 : iusSet) {
				if (match(exposedIU2, exposedIUAux)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks if two exposed IUs are referring to same exposed IU
		 */
		public boolean match(DeliveryPackageIncludeExposedIU first,
				DeliveryPackageIncludeExposedIU second) {
			if (first == second)
				return true;

			if (!first.getId().equals(second.getId()))
				return false;

			return first.getReference().equals(second.getReference());
		}

		/**
		 * Does not recompute the enabled state; that happens on the next selection change.
		 */
		public void setModelObject(ModelObject modelObject) {
			this.modelObject = modelObject;
		}

		/**
		 * Accepts the same four types that selectionChanged collects.
		 */
		@Override
		public boolean isAddableType(Object obj) {
			if (obj instanceof ExposedSoftware || obj instanceof ExposedIU
					|| obj instanceof SoftwarePackVersionComponent
					|| obj instanceof OptionalRequirement) {
				return true;
			}
			return false;
		}
	}

	/**
	 * A background job that only posts the real filtering to the UI thread, because the tree and
	 * search box may only be touched there.
	 */
	private final class ApplyFilterJob extends Job {
		/**
		 * Starts as null, so the first run always proceeds.
		 */
		private String lastText = null;

		private ApplyFilterJob() {
			super("applyExposedIUFilter");
		}

		protected IStatus run(IProgressMonitor monitor) {
			// The widgets can also be disposed before the posted runnable runs, so applyFilter
			// checks again.
			if (availableSoftware.getTree().isDisposed())
				return Status.OK_STATUS;

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					applyFilter();
				}
			});

			return Status.OK_STATUS;
		}

		private void applyFilter() {
			if (searchText.isDisposed())
				return;

			String string = searchText.getText();
			// Unchanged text does nothing, so an Enter after the delayed run, or clearing an
			// already empty box, triggers no refresh.
			if (string.equals(lastText)) {
				return;
			}
			lastText = string;

			boolean expand = false, collapse = false;
			// Non-blank text turns on search mode and expands the tree. Blank or whitespace-only
			// text turns it off and collapses the tree.
			if (string != null && !string.trim().equals("")) {
				expand = true;
				if (treeFilter.getShowSearchResults()
						&& string.equals(treeFilter.getSearchText())) {
					// same search string, no need to do anything
				} else {
					treeFilter.setSearchText(string);
					treeFilter.showSearchResults();
				}
			} else {
				treeFilter.hideSearchResults();
				collapse = true;
			}
			// Refreshes before collapsing or expanding, so both act on the newly filtered tree.
			availableSoftware.refresh(true);
			if (collapse) {
				availableSoftware.collapseAll();
			}
			if (expand) {
				// The leaf is selected only when some top-level element passes every filter. Its
				// selection fires selectionChanged, so the add action's enabled state follows the
				// match.
				if (hasContents())
					selectSingleLeaf();
				availableSoftware.expandAll();
			}
		}

		/**
		 * Returns true when at least one top-level element passes every installed filter. With no
		 * filters installed, any element counts.
		 */
		private boolean hasContents() {
			IStructuredContentProvider contentProvider = (IStructuredContentProvider) availableSoftware
					.getContentProvider();
			Object input = availableSoftware.getInput();
			if (contentProvider == null || input == null)
				return false;

			Object[] elements = contentProvider.getElements(input);
			if (availableSoftware.getFilters().length == 0) {
				if (elements != null && elements.length > 0)
					return true;
				return false;
			}

			boolean rc = false;
			for (Object e : elements) {
				boolean selected = true;
				for (ViewerFilter filter : availableSoftware.getFilters()) {
					if (!filter.select(availableSoftware, input, e)) {
						selected = false;
						break;
					}
				}
				if (selected) {
					rc = true;
					break;
				}
			}

			return rc;
		}

		/**
		 * Searches depth-first in the content provider's order, not the comparator's sorted order,
		 * and reveals the first leaf that every filter accepts along its path.
		 */
		private void selectSingleLeaf() {
			Object input = availableSoftware.getInput();
			ITreeContentProvider contentProvider = (ITreeContentProvider) availableSoftware
					.getContentProvider();
			Object[] elements = contentProvider.getElements(input);

			Object child = getFirstLeafOf(availableSoftware, contentProvider,
					availableSoftware.getFilters(), null, elements);
			if (child != null)
				availableSoftware
						.setSelection(new StructuredSelection(child), true);
		}

		/**
		 * Returns null when any filter rejects the element for its parent, and the element itself
		 * when it has no children. Otherwise it recurses. For example, for a category with
		 * children x (rejected) and y (an accepted leaf), it returns y.
		 */
		private Object getFirstLeafOf(TreeViewer tree,
				ITreeContentProvider contentProvider, ViewerFilter[] filters,
				Object parentElement, Object element) {
			for (ViewerFilter filter : filters) {
				if (!filter.select(tree, parentElement, element))
					return null;
			}

			Object[] children = contentProvider.getChildren(element);
			if (children == null || children.length == 0)
				return element;

			return getFirstLeafOf(tree, contentProvider, filters, element,
					children);
		}

		/**
		 * Tries the siblings in order and returns the first non-null leaf, so a branch whose
		 * children are all rejected falls through to the next sibling.
		 */
		private Object getFirstLeafOf(TreeViewer tree,
				ITreeContentProvider contentProvider, ViewerFilter[] filters,
				Object parentElement, Object[] elements) {
			for (Object element : elements) {
				Object child = getFirstLeafOf(tree, contentProvider, filters,
						parentElement, element);
				if (child != null)
					return child;
			}
			return null;
		}
	}

	/**
	 * Works in three modes: search mode with words, search mode without words, and no search mode,
	 * where only the secondary filter applies. Groups are shown when any descendant passes.
	 */
	private class ExposedIUViewFilter extends ViewerFilter {

		/**
		 * Lower-case tokens of the search text, or null when the text is null or blank.
		 */
		private String[] searchWords;
		private String searchText;

		private boolean showSearchResults = false;

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (showSearchResults) {
				// if the search text field is filled in and we want to show
				// search results from entering the text in the
				// search box, we rule out everything that does not match the
				// search text directly
				String[] words = getSearchWords();
				if (words != null) {
					// elements without visible children have to match the
					// search words themselves
					if (secondaryFilter != null
							&& !secondaryFilter.select(viewer, parentElement,
									element)
							|| !checkGroupAndChildren(element, viewer)) {
						if (element instanceof ExposedIU) {
							ExposedIU topLevel = (ExposedIU) element;
							String title = ThirdPartyLibrarySoftwareUtil
									.getTitle(topLevel,
											AdminConsoleRoot.getRoot());
							if (title != null) {
								title = title.toLowerCase();
							}
							String iuId = topLevel.getInstallableUnitId();
							if (iuId != null) {
								iuId = iuId.toLowerCase();
							}
							// Each word must occur in either the title or the IU id. For example,
							// the words "core" and "ui" pass for the title "core tools" with the
							// id "x.ui".
							for (String word : words) {
								if (title == null || !title.contains(word))
									if (iuId == null || !iuId.contains(word))
										return false;
							}
							if (secondaryFilter != null
									&& !secondaryFilter.select(viewer,
											parentElement, element))
								return false;

							return true;
						}
						// Software is matched only by its name.
						if (element instanceof ExposedSoftware) {
							ExposedSoftware topLevel = (ExposedSoftware) element;
							return matchesSoftware(viewer, parentElement,
									topLevel);
						}
						// These container types are hidden when they have no visible child, even
						// if their own text matches.
						if (element instanceof ThirdPartyLibraryVersion) {
							return false;
						}
						if (element instanceof SoftwarePackVersion) {
							return false;
						}
						if (element instanceof ExposedCategory) {
							return false;
						}
						// Needs every word in the requirement's title. Failing that, it stays
						// visible when its owning software's name matches.
						if (element instanceof OptionalRequirement) {
							OptionalRequirement topLevel = (OptionalRequirement) element;
							String title = topLevel.getTitle();
							if (title != null) {
								title = title.toLowerCase();
							}
							boolean found = true;
							for (String word : words) {
								if (title == null || !title.contains(word)) {
									found = false;
									break;
								}
							}
							if (!found) {
								if (!matchesSoftware(viewer, parentElement,
										topLevel.getParent().getParent())) {
									return false;
								}
							}
							if (secondaryFilter != null
									&& !secondaryFilter.select(viewer,
											parentElement, element)) {
								return false;
							}
							return true;
						}
						if (element instanceof SoftwarePackVersionComponentCategory) {
							return false;
						}
						// Needs every word in the branding title, with no fallback to the parent.
						if (element instanceof SoftwarePackVersionComponent) {
							SoftwarePackVersionComponent topLevel = (SoftwarePackVersionComponent) element;
							String title = topLevel.getBranding().getTitle();
							if (title != null) {
								title = title.toLowerCase();
							}

							boolean found = true;
							for (String word : words) {
								if (title == null || !title.contains(word)) {
									found = false;
									break;
								}
							}
							if (!found) {
								return false;
							}
							if (secondaryFilter != null
									&& !secondaryFilter.select(viewer,
											parentElement, element)) {
								return false;
							}
							return true;
						}
						// Any other type depends only on the secondary filter.
						if (secondaryFilter != null
								&& !secondaryFilter.select(viewer,
										parentElement, element)) {
							return false;
						}
						return true;
					}
					// Reached when the element passes the secondary filter and has at least one
					// visible child.
					return true;
				} else {
					// if the search box is empty, just use the secondary filter
					boolean rc = true;
					if (secondaryFilter != null) {
						rc = secondaryFilter.select(viewer, parentElement,
								element);
						if (parentElement == viewer.getInput()
								|| element instanceof ExposedCategory) {
							// top level elements and categories are hidden
							// when none of their children are visible
							if (!rc
									|| !checkGroupAndChildren(element, viewer))
								return false;
						}
					}
					return rc;
				}
			}

			// if the search text field is empty and we want to show a list of
			// results based on the secondary filter and the element containing
			// filtered elements, we have to check this here
			if (secondaryFilter != null) {
				boolean rc = true;
				if (secondaryFilter != null) {
					rc = secondaryFilter.select(viewer, parentElement, element);
					if (parentElement == viewer.getInput()
							|| element instanceof ExposedCategory) {
						// if it is a top level element, we have to check if it
						// is unfiltered
						// and if it doesn't have any children, it should be
						// filtered from top level
						if (!rc || !checkGroupAndChildren(element, viewer))
							return false;
					}
				}
				return rc;
			} else {
				// if there is no search text and no secondary filter, we want
				// to show everything
				return true;
			}
		}

		/**
		 * Every word must occur in the lower-cased name, and the secondary filter must accept the
		 * software. The search words must be non-null here, and both callers ensure that.
		 */
		protected boolean matchesSoftware(Viewer viewer, Object parentElement,
				ExposedSoftware topLevel) {
			String softwareName = topLevel.getName();
			if (softwareName != null) {
				softwareName = softwareName.toLowerCase();
			}
			for (String word : getSearchWords()) {
				if (softwareName == null || !softwareName.contains(word)) {
					return false;
				}
			}
			if (secondaryFilter != null
					&& !secondaryFilter.select(viewer, parentElement,
							topLevel)) {
				return false;
			}
			return true;
		}

		/**
		 * Calls select on each child, which itself recurses into that child's children. So a group
		 * is visible when any descendant passes both filters, and a null child array counts as not
		 * visible.
		 */
		private boolean checkGroupAndChildren(Object element, Viewer viewer) {
			Object[] children = ((ITreeContentProvider) ((TreeViewer) viewer)
					.getContentProvider()).getChildren(element);
			if (children == null) {
				return false;
			}

			boolean visible = false;
			for (int i = 0; i < children.length; i++) {
				Object child = children[i];
				if (secondaryFilter == null
						|| secondaryFilter.select(viewer, element, child)) {
					if (select(viewer, element, child)) {
						visible = true;
						break;
					}
				}
			}

			return visible;
		}

		/**
		 * Example: "  Core  UI " becomes ["core", "ui"]. "   " trims to "", which splits into [""]
		 * and therefore yields null.
		 */
		public void setSearchText(String s) {
			this.searchText = s;
			if (s == null) {
				searchWords = null;
			} else {
				searchWords = s.trim().toLowerCase().split("\\s+"); //$NON-NLS-1$
			}
			if (searchWords != null
					&& (searchWords.length == 0 || (searchWords.length == 1 && searchWords[0]
							.trim().length() == 0))) {
				searchWords = null;
			}
		}

		public String getSearchText() {
			return searchText;
		}

		protected String[] getSearchWords() {
			return searchWords;
		}

		public void showSearchResults() {
			showSearchResults = true;
		}

		public void hideSearchResults() {
			showSearchResults = false;
		}

		public boolean getShowSearchResults() {
			return showSearchResults;
		}

	}

	/**
	 * Sorts labels with an alphanumeric comparator, after categories. When the input is a
	 * DeliveryPackage, its primary pack's SoftwarePackVersion gets category 0 and sorts ahead of
	 * everything else, which gets category 1.
	 */
	private final class ExposedIUsComparator extends ViewerComparator {
		public ExposedIUsComparator() {
			super(new AlphanumericComparator());
		}

		@Override
		public int category(Object element) {
			if (element instanceof SoftwarePackVersion) {
				SoftwarePackVersion software = (SoftwarePackVersion) element;
				if (availableSoftware.getInput() instanceof DeliveryPackage) {
					String id = AdvancedTeamDelegationHelper
							.getPrimaryPack(
									(DeliveryPackage) availableSoftware
											.getInput()).getId();
					if (id.equals(software.getId())) {
						return 0;
					}
				}
			}
			return 1;
		}
	}

	/**
	 * Always enabled. It navigates to the third-party library node through the dashboard's
	 * navigation manager.
	 */
	private final class ImportSiteAction implements ITransAction {
		@Override
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard
					.getConfiguration().get(
							PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_IMPORT_SITE_ICON));
		}

		@Override
		public String getText() {
			return dashboard
					.getConfiguration()
					.get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_IMPORT_UPDATESITE_ACTION_TEXT);
		}

		@Override
		public void run(int selectedItems, int totalItems) {
			dashboard.getNavigationManager().selectAndReveal(
					ThirdPartyLibraryNode.class, new Object());
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Runs the add action on both open and double-click. The -1 counts are ignored by
	 * AddAction.run.
	 */
	private class RunAddActionListener implements IDoubleClickListener,
			IOpenListener {
		private AddAction addAction;

		public RunAddActionListener(AddAction addAction) {
			this.addAction = addAction;
		}

		@Override
		public void open(OpenEvent event) {
			// The enabled flag only becomes true after a selection change that left a non-null
			// list, so run always receives a selection.
			if (addAction != null && addAction.isEnabled()) {
				addAction.run(-1, -1);
			}
		}

		@Override
		public void doubleClick(DoubleClickEvent event) {
			if (addAction != null && addAction.isEnabled()) {
				addAction.run(-1, -1);
			}
		}
	}
}
