/*
 * Binds a delivery package to one secure marketplace and switches that binding on or off from an
 * admin console section. doCreateControls builds a group with a toggle, a read-only combo of
 * active marketplaces and a "View All" link. User edits go through addApplyingSelectionListener
 * into the two IApplyModelChanges classes, which write a DeliveryPackageMarketplace onto the
 * package. modelChanged refreshes the widgets from the package and, on the first refresh of a
 * non-secondary package, registers a root-wide listener. That listener reruns modelChanged on the
 * display thread whenever a Marketplace or MarketplaceBranding changes, and it is removed when the
 * group is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageMarketplacesSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

    /**
     * Shown in the group and stored as the pending error's text whenever the toggle is on but no
     * marketplace is chosen.
     */
    private static final String SECURE_MARKETPLACE_MISSING_MESSAGE = "Secure Marketplace is missing";
    /**
     * Key of the pending error in PendingErrors; checkErrors reads it and validate adds or removes
     * it, so both must use the same key.
     */
    private static final String SERCURE_MARKETPLACE_MISSING = "sercure.marketplace.missing";
	private TransToggleWithDetails enableMarketplaceToogle;
	private ComboViewer marketplacesCombo;
	private TransGroup group;
	private TransComposite marketplaceComposite;
	private TransHyperlink allMarketplacesLink;
	/**
	 * Stays null until modelChanged first runs for a non-secondary package; the dispose listener
	 * relies on that null check.
	 */
	private MarketplacesListener marketplaceListener;
	/**
	 * Its exclude flag is flipped by syncVisibilityOfGroup so a hidden group takes no space in the
	 * parent's GridLayout.
	 */
	private GridData groupGridData;
	private Composite groupParent;
	/**
	 * Both colours are set only on macOS and stay null elsewhere; they are passed to every
	 * TransCompatibility.setControlEnabled call.
	 */
	private Color gray;
	private Color comboForeground;

	public PackageMarketplacesSection(IAdminDashboard dasboard) {
		super(dasboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("marketplacesgroup", getDashboard().getBranding(), parent);
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGridData);
		group.setText("Secure Marketplace");
		group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1, false)));
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_secure_marketplace));
		// The listener is registered on the global AdminConsoleRoot, not on a widget, so it would
		// outlive this section unless removed here.
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (marketplaceListener != null) {
					AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(marketplaceListener);
				}
			}
		});
		// Kept so syncVisibilityOfGroup can relayout siblings after excluding or restoring the
		// group.
		groupParent = parent;
		
		enableMarketplaceToogle = new TransToggleWithDetails("enablemarketplacetoggle", getDashboard(), group,
				PackageDetailsKeys.MARKETPLACE_ENABLE_TOGGLE_IMAGE, PackageDetailsKeys.MARKETPLACE_ENABLE_TOGGLE_TITLE,
				PackageDetailsKeys.MARKETPLACE_ENABLE_TOGGLE_SUBTITLE);
		GridData toogleLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		enableMarketplaceToogle.setLayoutData(toogleLayoutData);
		enableMarketplaceToogle.setBackgroundContributor(group);
		// Toggle clicks are turned into model edits by ApplyEnableMarketplaceChange.
		addApplyingSelectionListener(enableMarketplaceToogle, new ApplyEnableMarketplaceChange());
		
		marketplaceComposite = new TransComposite("catalogcomp", getDashboard().getBranding(), group);
		GridLayout marketplaceCompositeLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(3, false));
		marketplaceCompositeLayout.horizontalSpacing = 2;
		marketplaceCompositeLayout.marginBottom = 12;
		marketplaceComposite.setLayout(marketplaceCompositeLayout);
		GridData marketplaceCompositeLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		marketplaceCompositeLayoutData.horizontalIndent = 58;
		marketplaceComposite.setLayoutData(marketplaceCompositeLayoutData);
		marketplaceComposite.setBackgroundContributor(group);
		
		// READ_ONLY limits the user to marketplaces supplied by the content provider; free text
		// cannot be typed.
		marketplacesCombo = new ComboViewer(marketplaceComposite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData comboLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		marketplacesCombo.getCombo().setLayoutData(comboLayoutData);
		marketplacesCombo.setContentProvider(new MarketplaceContentProvider());
		marketplacesCombo.setLabelProvider(new MarketplaceLabelProvider());
		marketplacesCombo.setSorter(new MarketplaceSorter());
		// Picking an entry is turned into a model edit by ApplyMarketplaceComboChange.
		addApplyingSelectionListener(marketplacesCombo, new ApplyMarketplaceComboChange());
		TransCompatibility.setupControl(marketplacesCombo.getCombo());
		
		allMarketplacesLink = new TransHyperlink("allcatalogs", getDashboard().getBranding(), marketplaceComposite);
		GridData allCatalogsLinkLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		allMarketplacesLink.setLayoutData(allCatalogsLinkLayoutData);
		allMarketplacesLink.setBackgroundContributor(group);
		allMarketplacesLink.addSelectionListener(new MarketplaceRevealListener());
		allMarketplacesLink.setText("View All");
		enableMarketplaceToogle.setEnablementControls(marketplacesCombo.getCombo(), allMarketplacesLink);
		// Only on macOS, a gray and the combo's current foreground are captured for enable and
		// disable styling; any failure is swallowed and both colours stay null.
		if("macosx".equals(Platform.getOS())) {
			try {		
				gray = TransCompatibility.getManagedColor(marketplacesCombo.getCombo(), 90, 90, 90);
				comboForeground = TransCompatibility.getForeGroundColor(marketplacesCombo.getControl());
			}
			catch(Throwable ignore) {}		
		}
		// Returns the parent passed in rather than the group.
		return parent;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		DeliveryPackage modelObject = getModelObject();
		
		for(ModelObject mo: objects) {
			if(!(mo instanceof DeliveryPackage)) {
				continue;
			} else if(modelObject == null || ((DeliveryPackage)mo).getId().equals(modelObject.getId())) {
					modelChanged();
			}
		}
	}


	/**
	 * Listener callbacks may arrive off the UI thread, so the refresh is queued on the group's
	 * display instead of touching widgets directly.
	 */
	private void applyChangesOnUI() {
		if (!group.isDisposed()) {
			group.getDisplay().asyncExec(new ApplyChangesRunnable());
		}
	}
	
	private final class ApplyChangesRunnable implements Runnable {
		@Override
		public void run() {
			// Checked again because the group can be disposed between queuing and running.
			if (!group.isDisposed()) {
				modelChanged();
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage deliveryPackage = getModelObject();
		if (deliveryPackage == null)
			return;
		
		// Visibility and enablement are applied before the secondary-package return, so a section
		// that became secondary is still hidden.
		syncVisibilityOfGroup();
		setSectionEnablement(DelegationAccessControlUtil.isPrincipalSectionEnabled(deliveryPackage));
		
		if(deliveryPackage.isSecondaryPackage()) {
			return;
		}
		
		if (marketplaceListener == null) {
			marketplaceListener = new MarketplacesListener();
			AdminConsoleRoot.getRoot().addVersionedModelObjectListener(marketplaceListener);
		}
		// The content provider ignores its input and reads the root's active marketplaces, so any
		// fresh input object forces the combo to reload its list.
		marketplacesCombo.setInput(new Object());
		
		DeliveryPackageMarketplace packageMarketplace = deliveryPackage.getMarketplace();
		if (packageMarketplace != null) {
			
			Marketplace marketplace = AdminConsoleRoot.getRoot().getMarketplace(packageMarketplace.getMarketplaceId());
			
			// A reference to a missing or deleted marketplace is shown as switched off, with combo
			// and link disabled; the previous combo selection is left in place.
			if (marketplace == null || marketplace.isDeleted()) {
				enableMarketplaceToogle.setSelected(false);
				TransCompatibility.setControlEnabled(marketplacesCombo.getCombo(), gray, comboForeground, false);
				allMarketplacesLink.setEnabled(false);
			} else {
				// A package marketplace without the disabled flag counts as on; the combo is
				// enabled only if the toggle widget itself is enabled as well.
				boolean enabled = !packageMarketplace.hasDisabled();
				enableMarketplaceToogle.setSelected(enabled);
				TransCompatibility.setControlEnabled(marketplacesCombo.getCombo(), gray, comboForeground,
						enableMarketplaceToogle.isEnabled() && enabled);
				allMarketplacesLink.setEnabled(enabled);
				
				if (packageMarketplace.getMarketplaceId() != null) {
					marketplacesCombo.setSelection(new StructuredSelection(marketplace));
				} else {
					marketplacesCombo.setSelection(new StructuredSelection());
				}
			}
		} else {
			enableMarketplaceToogle.setSelected(false);
			TransCompatibility.setControlEnabled(marketplacesCombo.getCombo(), gray, comboForeground, false);
			allMarketplacesLink.setEnabled(false);
			marketplacesCombo.setSelection(new StructuredSelection());
			group.layout(true);
		}
		// Order matters: checkErrors may put back the "toggle on, nothing selected" state, and
		// validate then keeps the error instead of clearing it.
		checkErrors();
		validate();
		group.layout(true);
	}

	/**
	 * A refresh rewrites the toggle from the model, which would drop an unfinished choice; if a
	 * missing-marketplace error is pending, this turns the toggle back on and clears the combo so
	 * the user still sees the problem.
	 */
	private void checkErrors() {
		DeliveryPackage deliveryPackage = getModelObject();
		PendingErrors pendingErrors = deliveryPackage.getDecorator(PendingErrors.class, deliveryPackage);
		if (pendingErrors.getErrors().containsKey(SERCURE_MARKETPLACE_MISSING)) {
			enableMarketplaceToogle.setSelected(true);
			marketplacesCombo.setSelection(new StructuredSelection());
		}
	}

	/**
	 * Only "toggle on with an empty combo" fails and records the error; toggle off, or on with a
	 * selection, clears both the pending error and the group's message.
	 */
	private boolean validate() {
		DeliveryPackage deliveryPackage = getModelObject();
		PendingErrors pendingErrors = deliveryPackage.getDecorator(PendingErrors.class, deliveryPackage);
		if (!enableMarketplaceToogle.getSelection()) {
			pendingErrors.removeError(SERCURE_MARKETPLACE_MISSING);
			group.hideErrorMessage();
			return true;
		} else if (marketplacesCombo.getSelection().isEmpty()) {
			pendingErrors.addError(SERCURE_MARKETPLACE_MISSING, SECURE_MARKETPLACE_MISSING_MESSAGE);
			group.setErrorMessage(SECURE_MARKETPLACE_MISSING_MESSAGE);
			return false;
		} else {
			pendingErrors.removeError(SERCURE_MARKETPLACE_MISSING);
			group.hideErrorMessage();
			return true;
		}
	}	
	
	private void syncVisibilityOfGroup() {
		DeliveryPackage modelObj = getModelObject();
		if(modelObj == null)
			return;
		
		// Both exclude and setVisible are changed because GridLayout still reserves space for
		// invisible controls unless they are excluded; the checks make it relayout only on an
		// actual change.
		if(modelObj.isSecondaryPackage()) {
			//hide the section
			if(groupGridData.exclude == false){
				groupGridData.exclude = true;
				group.setVisible(false);
				groupParent.layout(true, true);
			}
		} else {
			//show the section
			if(groupGridData.exclude == true){
				groupGridData.exclude = false;
				group.setVisible(true);
				groupParent.layout(true, true);
			}
		}
		
	}
	
	/**
	 * The combo gets its own setControlEnabled call so the macOS colours are applied, which the
	 * generic children enablement would not do.
	 */
	private void setSectionEnablement(boolean principalEnabled) {
		group.setActionsEnabled(principalEnabled);
		group.setChildrenEnabled(principalEnabled);
		group.layout(true, true);
		TransCompatibility.setControlEnabled(marketplacesCombo.getCombo(), gray, comboForeground, principalEnabled);
	}
	
	
	/**
	 * Turns a toggle click into an edit of the package's DeliveryPackageMarketplace, reusing the
	 * current one from getModelObject or creating an empty one.
	 */
	public class ApplyEnableMarketplaceChange implements IApplyModelChanges<DeliveryPackage>{

		@Override
		public ModelObject[] apply(DeliveryPackage pack) {
			DeliveryPackageMarketplace packageMarketplace = getModelObject().getMarketplace();
			if (packageMarketplace == null) {
				packageMarketplace = new DeliveryPackageMarketplace();
			}
			boolean selection = enableMarketplaceToogle.getSelection();
			// If the toggle is on with no marketplace chosen, validate shows the error and nothing
			// is written (null return).
			if (validate()) {
				if (selection) {
					// Switching on clears the disabled flag and keeps whatever marketplace id the
					// object already holds.
					packageMarketplace.setDisabled(null);
					pack.setMarketplace(packageMarketplace);
				} else {
					// Switching off with an empty combo returns null, so no entry exists just to
					// carry a disabled flag.
					if (marketplacesCombo.getSelection().isEmpty()) {
						return null;
					}
					packageMarketplace.setDisabled(new FlagValue());
					pack.setMarketplace(packageMarketplace);
				}
			} else {
				return null;
			}
			return new ModelObject[] { packageMarketplace };
		}
	}
	
	/**
	 * Turns a combo pick into a model edit; validate runs first so the error display matches the
	 * new selection.
	 */
	public class ApplyMarketplaceComboChange implements IApplyModelChanges<DeliveryPackage>{
		@Override
		public ModelObject[] apply(DeliveryPackage pack) {
			validate();
			Marketplace marketplace = (Marketplace) ((IStructuredSelection)marketplacesCombo.getSelection()).getFirstElement();
			
			if (marketplace == null) {
				return null;
			}
			
			// A different or first marketplace gets a brand-new DeliveryPackageMarketplace with no
			// disabled flag, so picking a marketplace also switches it on; picking the current one
			// changes nothing and returns null.
			if (pack.getMarketplace() == null || !marketplace.getId().equals(pack.getMarketplace().getMarketplaceId())) {
				DeliveryPackageMarketplace packageMarketplace = new DeliveryPackageMarketplace();
				packageMarketplace.setMarketplaceId(marketplace.getId());
				pack.setMarketplace(packageMarketplace);
				return new ModelObject[] { packageMarketplace };
			}
			return null;
		}
	}
	
	/**
	 * Shows each marketplace by its branding name and falls back to the default text for other
	 * elements.
	 */
	private static class MarketplaceLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Marketplace) {
				return ((Marketplace) element).getBranding().getName();
			}
			return super.getText(element);
		}
	}
	
	private class MarketplaceContentProvider implements IStructuredContentProvider {
		@Override
		public void dispose() {
		}
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			// Rebuilt from the root on every call, filtered to ACTIVE marketplaces, which is why a
			// deleted marketplace drops out of the combo.
			return AdminConsoleRoot.getRoot().getMarketplaces(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).toArray();
		}

	}
	
	/**
	 * Orders entries by branding name ignoring case, e.g. "alpha" before "Beta"; other pairs use
	 * the default ordering.
	 */
	private static class MarketplaceSorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof Marketplace && e2 instanceof Marketplace) {
				return compare((Marketplace) e1, (Marketplace) e2);
			}
			return super.compare(viewer, e1, e2);
		}
		
		private int compare(Marketplace m1, Marketplace m2) {
			return m1.getBranding().getName().compareToIgnoreCase(m2.getBranding().getName());
		}
	}
	
	public class MarketplaceRevealListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) marketplacesCombo.getSelection();
			// Hands the first selected marketplace, or null if the combo is empty, to the
			// navigation manager for the marketplaces node.
			getDashboard().getNavigationManager().selectAndReveal(MarketplacesNode.class, selection.getFirstElement());
		}
	}
	
	/**
	 * Refreshes the section for any change to a Marketplace or MarketplaceBranding, since the
	 * combo's entries and labels come from both.
	 */
	private class MarketplacesListener implements IVersionedModelObjectListener<VersionedModelObject>, IInboundModelObjectsListener {

		@Override
		public void receivedInboundModelChanges(Set<ModelObject> strangersDeleted, Set<ModelObject> strangersUpdated) {
			// Deletions are checked before updates; the first relevant object queues one refresh
			// and ends the scan, so a batch never queues more than one.
			for (ModelObject each : strangersDeleted) {
				if (isInteresting(each)) {
					applyChangesOnUI();
					return;
				}
			}
			for (ModelObject each : strangersUpdated) {
				if (isInteresting(each)) {
					applyChangesOnUI();
					return;
				}
			}
		}

		@Override
		public void modelAdded(VersionedModelObject modelObject) {
			if (isInteresting(modelObject)) {
				applyChangesOnUI();
			}
		}

		@Override
		public void modelUpdated(VersionedModelObject modelObject, ModelObject... deltaObjects) {
			// Only the delta objects are checked, not the versioned object itself, so an edit
			// reaches the section only when a marketplace or branding is among the changed parts.
			for (ModelObject each : deltaObjects) {
				if (isInteresting(each)) {
					applyChangesOnUI();
					return;
				}
			}
		}

		@Override
		public void modelCommitted(VersionedModelObject modelObject) {
		}

		@Override
		public void modelPromoted(VersionedModelObject modelObject) {
		}

		@Override
		public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
			if (isInteresting(modelObject)) {
				applyChangesOnUI();
			}
		}

		private boolean isInteresting(ModelObject object) {
			if (object instanceof Marketplace || object instanceof MarketplaceBranding) {
				return true;
			}
			return false;
		}

	}
}
