/*
 * Builds an admin console section that lists the delivery groups associated with one delivery
 * package and lets the user add or remove groups and choose whether new groups are associated
 * automatically. doCreateControls builds the group box, table viewer, warning decoration, checkbox
 * and actions, and modelChanged refreshes all of them from the current package. Edits run through
 * applyChanges with small IApplyModelChanges objects that change the package's inclusion mode and
 * its set of group IDs. The same ID set lists included groups or excluded groups depending on
 * GroupsInclusionMode, so every edit reverses its meaning in exclude mode. A listener on the
 * console root reacts to delivery group changes by queueing modelChanged on the UI thread, and it
 * is removed when the group box is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.GroupsNode;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.InheretedSettingsEnablementProvider;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageAssociatedGroupsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	private TransTableViewer groupsViewer;
	private TransGroup group;
	private TransCheckbox addAutomaticallyCheck;
	/**
	 * One shared instance; AddGroupsAction sets its toAdd list just before each applyChanges call.
	 */
	private ApplyAddGroups applyAddGroups;
	/**
	 * Shown only when the package is RESTRICTED and no group is actually associated; see
	 * updateGroupsMessage.
	 */
	private ControlDecoration noGroupsWarning;
	
	public PackageAssociatedGroupsSection( IAdminDashboard dashboard ) {
		super( dashboard );
	}
	
	@Override
	public void setModelObject(DeliveryPackage modelObject) {
		super.setModelObject(modelObject);
	}
	
	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("associatedgroupsgroup", getDashboard().getBranding(), parent);
		GridLayout groupLayout = new GridLayout(1, false);		
		groupLayout = GridLayoutUtil.toGroupWithTableLayout(groupLayout);
		groupLayout.marginLeft = 8;
		groupLayout.verticalSpacing = 4;
		group.setLayout(groupLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the table a starting height of 120 pixels while the FILL data still lets it grow.
		data.heightHint = 120;
		group.setLayoutData(data);
		group.setText("Associated Groups");
		
		groupsViewer = new AssociatedGroupsViewer(getDashboard().getBranding(), getDashboard()).createViewer(group);
		groupsViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		groupsViewer.setContentProvider(new GroupsContentProvider());
		// Rows are ordered by this sorter, which uses group IDs in descending order.
		groupsViewer.setSorter(new GroupSorter());
		groupsViewer.setEnablementProvider(new InheretedSettingsEnablementProvider());
		// The warning sits at the table's top-left corner and starts hidden; updateGroupsMessage
		// decides when to show it.
		noGroupsWarning = new ControlDecoration(groupsViewer.getTable(), SWT.LEFT | SWT.TOP);
		noGroupsWarning.setDescriptionText("Associate groups for restricted access");
		noGroupsWarning.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
		noGroupsWarning.hide();
		
		// Created before the checkbox and actions that depend on it.
		applyAddGroups = new ApplyAddGroups();
		
		addAutomaticallyCheck = new TransCheckbox("addgroupscheck", getDashboard().getBranding(),group);
		addAutomaticallyCheck.setBackgroundContributor(group);
		GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, false);
		data2.horizontalIndent = 4;
		addAutomaticallyCheck.setLayoutData(data2);
		addAutomaticallyCheck.setText("Associate package with new groups automatically");
		// Toggling the checkbox runs ApplyInlcusionModeCheck through the section's applying
		// listener.
		addApplyingSelectionListener( addAutomaticallyCheck, new ApplyInlcusionModeCheck());
		
		final DeliveryGroupListener groupListener = new DeliveryGroupListener();
		// The listener is registered on the global console root, so it must be removed when the
		// widget goes away, or the root would keep calling into a disposed section.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener( groupListener );
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener( groupListener );
			}
		});
		
		group.addAction(new AddGroupsAction());
		RemoveGroupsAction removeGroupsAction = new RemoveGroupsAction();
		group.addAction(removeGroupsAction);
		// The remove action works out its enabled state from the viewer selection, so it has to
		// receive selection events.
		groupsViewer.addSelectionChangedListener(removeGroupsAction);
		group.addAction(new TransSeparator());
		
		group.addAction( new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_associated_groups));
		
		GroupsRevealListener revealListener = new GroupsRevealListener();
		// Opening a row navigates to that group's node.
		groupsViewer.addOpenListener(revealListener);
		return group;
	}
	
	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		// Any update to the package triggers a full refresh; the list of updated objects is
		// ignored.
		modelChanged();
	}
	
	@Override
	protected void modelChanged() {
		// Nothing is shown until a package has been set.
		if ( getModelObject() == null ) {
			return;
		}
		setSectionEnablement( 
			DelegationAccessControlUtil.isPackageSectionAllowed(getModelObject(), DelegationAccessControlUtil.PackageDelegationSettings.GROUPS) );
		// The box is checked for any mode other than INCLUDE_ITEMS_IN_SET, which matches
		// ApplyInlcusionModeCheck mapping checked to EXCLUDE_ITEMS_IN_SET.
		addAutomaticallyCheck.setSelection( getModelObject().getGroupsInclusionMode()!=GroupsInclusionMode.INCLUDE_ITEMS_IN_SET );
		// The content provider ignores its input and reads getModelObject(), so a fresh dummy
		// input simply makes the viewer reload its rows.
		groupsViewer.setInput( new ModelObject());
		group.layout(true, true);
		updateGroupsMessage();
	}
	
	private void setSectionEnablement( boolean enabled ) {
		group.setActionsEnabled(enabled);
		group.setChildrenEnabled(enabled);
		group.layout(true,true);
	}
	
	/**
	 * Decides whether the package has any effective group. In include mode that means a non-empty
	 * set. In exclude mode it means the exclusion set is smaller than the number of active groups,
	 * and a null set excludes nothing. For example, with 3 active groups and 3 excluded IDs, 3 < 3
	 * is false, so a RESTRICTED package gets the warning.
	 */
	protected void updateGroupsMessage() {
		boolean hasSpecifiedGroups = false;
		if ( getModelObject().getGroupsInclusionMode() == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET ) {
			hasSpecifiedGroups = getModelObject().getGroupsForInclusionMode()!=null && !getModelObject().getGroupsForInclusionMode().isEmpty();
			if ( !hasSpecifiedGroups && getModelObject().getAuthenticationLevel() == DeliveryAuthenticationLevel.RESTRICTED ) {
				showNoGroupsMessage();
				return;
			}
		} else {
			int groupsCount = AdminConsoleRoot.getRoot().getDeliveryGroups( AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).size();
			hasSpecifiedGroups = getModelObject().getGroupsForInclusionMode()==null || getModelObject().getGroupsForInclusionMode().size()<groupsCount;
			if ( !hasSpecifiedGroups && getModelObject().getAuthenticationLevel() == DeliveryAuthenticationLevel.RESTRICTED ) {
				showNoGroupsMessage();
				return;
			}
		}
		noGroupsWarning.hide();
	} 
	
	private void showNoGroupsMessage() {
		noGroupsWarning.show();
	}
	
	/**
	 * Runs modelChanged later on the display thread through asyncExec, and does nothing once the
	 * group box has been disposed.
	 */
	private void updateOnUi() {
		if ( group.isDisposed()) {
			return;
		}
		group.getDisplay().asyncExec(new UpdateUiRunnable());
	}
	
	/**
	 * Reacts only to events about DeliveryGroup objects; commits and promotions are ignored.
	 */
	public class DeliveryGroupListener implements IVersionedModelObjectListener<VersionedModelObject> {		
		public void modelAdded(VersionedModelObject modelObject) {			
			if ( modelObject instanceof DeliveryGroup ) {
				updateOnUi();
			}
		}

		public void modelUpdated(VersionedModelObject modelObject,
				ModelObject... updatedObjects) {
			// A single refresh is enough however many groups were updated, so the loop stops at
			// the first one.
			for ( ModelObject object : updatedObjects ) {
				if ( object instanceof DeliveryGroup ) {
					updateOnUi();
					return;
				}
			}
			
		}		

		public void modelCommitted(VersionedModelObject modelObject) {
			
		}

		public void modelPromoted(VersionedModelObject modelObject) {
			
		}

		public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
			if ( modelObject instanceof DeliveryGroup ) {
				updateOnUi();
			}
		} 
	}
	
	public enum DeliveryGroupColumn {
		GROUP_NAME
	}
	
	/**
	 * Returns a new, mutable sorted set of the IDs of all active delivery groups; the mode switch
	 * relies on it when it inverts the set.
	 */
	private SortedSet<IDValue> findAllDeliveryGroups() {
		SortedSet<IDValue> ids = new TreeSet<IDValue>();
		SortedSet<DeliveryGroup> groups = AdminConsoleRoot.getRoot().getDeliveryGroups( AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
		for ( DeliveryGroup group : groups ) {
			ids.add( new IDValue(group.getId()));
		}
		return ids;
	}
	
	private class GroupsContentProvider implements IStructuredContentProvider {
	
		@Override
		public void dispose() {
		}
	
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	
		/**
		 * For a secondary package, the rows are copies of the principal package's groups flagged
		 * as coming from the principal, plus the package's own groups that the principal does not
		 * already have. For example, if the principal has A and B and the package has B and C, the
		 * rows are copies of A and B, plus C.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			if ( getModelObject() == null ) {
				return new Object[0];
			}
			DeliveryPackage modelObject = getModelObject(); 
			SortedSet<DeliveryGroup> duplicatedGroupsSet = new TreeSet<DeliveryGroup>();
			SortedSet<DeliveryGroup> mainGroups = null;
			
			if ( modelObject.isSecondaryPackage()) {
				//groups of the principal package are shown as copies marked as coming from the principal
				DeliveryPackage principalPackage = AdminConsoleRoot.getRoot().getPackageByID( 
						modelObject.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
				if ( principalPackage != null ) {
					mainGroups = AdminConsoleRoot.getRoot().getAssociatedGroupsFor( principalPackage );
					for ( DeliveryGroup group : mainGroups ) {
						duplicatedGroupsSet.add(duplicateGroup( group ));
					}
				}
			}
			SortedSet<DeliveryGroup> groups = AdminConsoleRoot.getRoot().getAssociatedGroupsFor( modelObject );
			//show all groups, including local ones, and added main ones
			if ( mainGroups != null && !mainGroups.isEmpty() && !duplicatedGroupsSet.isEmpty() ) {
				for ( DeliveryGroup group : groups ) {
					if (!mainGroups.contains(group)) {
						duplicatedGroupsSet.add( group );
					}
				}			
				return duplicatedGroupsSet.toArray();
			} else {
				return groups.toArray();
			}
		} 
	} 
	
	/**
	 * Builds a detached copy with the same ID, name, description and web address, so the copy can
	 * be flagged as from the principal without changing the original group.
	 */
	private DeliveryGroup duplicateGroup( DeliveryGroup group ) {
		DeliveryGroup result = new DeliveryGroup();
		result.setId( group.getId() );
		result.setDescription( group.getDescription() );
		result.setName(group.getName() );
		result.setWebAddress( group.getWebAddress());
		result.setFromPrincipal(true);
		return result;
	}
	
	/**
	 * A single-column table that shows each group's name and no image.
	 */
	private class AssociatedGroupsViewer extends
			TraditionalTransTableVisualization<DeliveryGroup, DeliveryGroupColumn> {

		public AssociatedGroupsViewer( ITransBrandingProvider branding, IAdminDashboard dashboard ) {
			super("associatedgroups", branding, DeliveryGroupColumn.class);
		}
		
		@Override
		protected String getText(DeliveryGroup deliveryGroup,
				DeliveryGroupColumn column) {
			return deliveryGroup.getName();
		}

		@Override
		protected Image getImage(DeliveryGroup deliveryGroup,
				DeliveryGroupColumn column) {
			return null;
		}

		@Override
		protected int compare(DeliveryGroup o1, DeliveryGroup o2) {
			return o1.getName().compareTo(o2.getName());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				DeliveryGroupColumn column, TransTableViewer viewer) {
			// A weight of 100 on the only column makes it take the full table width.
			return new ColumnWeightData(100);
		}
		
		@Override
		protected String getColumnHeader(DeliveryGroupColumn column) {
			return "Delivery Group";
		}
		
	}
	
	private class AddGroupsAction implements ITransAction {

		public Image getImage() {
			return getDashboard().getImages().get(AdminConsoleKeys.COMMON_ADD_16);
		}

		@Override
		public String getText() {
			return "Add delivery groups";
		}

		/**
		 * Opens the chooser dialog and stops if it is cancelled; otherwise the chosen groups are
		 * turned into IDs and applied through the shared ApplyAddGroups, and then the warning is
		 * re-evaluated.
		 */
		@Override
		public void run(int actionType, int flags) {
			PackageAssociatedGroupsDialog dialog = new PackageAssociatedGroupsDialog(
					new TransDialogBrandingProvider(getDashboard()), group
							.getShell(), getModelObject());
			if (dialog.open() != Window.OK) {
				return;
			}
			IStructuredSelection selection = dialog.getSelection();
			List<IDValue> idSelection = new ArrayList<IDValue>();
			for (Object obj : selection.toArray()) {
				idSelection.add(new IDValue(((DeliveryGroup) obj).getId()));
			}
			applyAddGroups.toAdd = idSelection;
			applyChanges(applyAddGroups);
			updateGroupsMessage();
		}

		/**
		 * Disabled when no groups are available. A primary package, or a secondary package whose
		 * principal cannot be found, is enabled as soon as any group is available. Otherwise
		 * groups already associated with the principal are dropped, and the action stays enabled
		 * only if some remain.
		 */
		@Override
		public boolean isEnabled() {
			DeliveryPackage model = getModelObject();
			SortedSet<DeliveryGroup> availableGroups = AdminConsoleRoot
					.getRoot().getAvailableGroupsFor(model);
			if ( availableGroups.isEmpty() ) {
				return false;
			}
			if ( !model.isSecondaryPackage() ) {
				return true;
			}
			
			DeliveryPackage thePackage = AdminConsoleRoot.getRoot()
					.getPackageByID(model.getPrincipalPackageId().getId(),
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
			if (thePackage == null) {
				return true;
			}

			SortedSet<DeliveryGroup> mainAssociatedGroups = AdminConsoleRoot
					.getRoot().getAssociatedGroupsFor(thePackage);	
			//we filter available groups, if there all are associated to main account, disable
			for ( Iterator<DeliveryGroup> iter = availableGroups.iterator(); iter.hasNext(); ) {
				DeliveryGroup delGroup = iter.next();
				if ( mainAssociatedGroups.contains(delGroup)) {
					iter.remove();
				}
			}
			return !availableGroups.isEmpty();	
		}
	}
	
	private class ApplyAddGroups implements IApplyModelChanges<DeliveryPackage> {
		private List<IDValue> toAdd;
		
		@Override
		public ModelObject[] apply(DeliveryPackage toApply) {
			GroupsInclusionMode mode = getModelObject().getGroupsInclusionMode();
			SortedSet<IDValue> groupsValues = getModelObject().getGroupsForInclusionMode();
			// Adding in include mode puts the ids into the set, while in exclude mode associating
			// them means taking them out of the exclusion set. The set returned by the getter is
			// changed in place; a missing include set is made first.
			if ( mode == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET ) {
				if ( groupsValues == null ) {
					groupsValues = new TreeSet<IDValue>();
					getModelObject().setGroupsForInclusionMode(groupsValues);
				}
				groupsValues.addAll(toAdd);
			} else {
				groupsValues.removeAll(toAdd);
			}
			// Refreshes and redraws so the table shows the changed set at once, before
			// applyChanges returns.
			groupsViewer.refresh(true);
			group.redraw();
			return new ModelObject[]{ toApply };
		}
	}
	
	private class ApplyRemoveGroups implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage toApply) {
			// Only the first selected group is removed, even when several rows are selected.
			IStructuredSelection selection = (IStructuredSelection) groupsViewer.getSelection();
			DeliveryGroup groupToRemove = (DeliveryGroup)selection.getFirstElement();
			GroupsInclusionMode mode = getModelObject().getGroupsInclusionMode();
			SortedSet<IDValue> groupsValues = getModelObject().getGroupsForInclusionMode();
			// Removing in include mode drops the ID from the inclusion set, while in exclude mode
			// it adds the ID to the exclusion set.
			if ( mode == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET ) {
				groupsValues.remove(new IDValue(groupToRemove.getId()));
			} else {
				groupsValues.add( new IDValue( groupToRemove.getId()));
			}
			// Reloads the rows so the removed group disappears.
			groupsViewer.refresh(true);
			return new ModelObject[] { toApply };
		}
	}
	
	private class ApplyInlcusionModeCheck implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage toApply) {
			
			// Checked means new groups are associated automatically, which is exclude mode.
			GroupsInclusionMode mode = addAutomaticallyCheck.getSelection() ? GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET : 
																				GroupsInclusionMode.INCLUDE_ITEMS_IN_SET;
			//nothing changed, return
			if ( mode == getModelObject().getGroupsInclusionMode()) {
				return null;
			}
			
			// The new set is all active group IDs minus the current set. For example, with active
			// groups {1,2,3} and inclusion set {1}, switching to exclude mode gives the exclusion
			// set {2,3}, so group 1 stays associated and groups added later are associated too.
			SortedSet<IDValue> groupIds = findAllDeliveryGroups();
			if ( getModelObject().getGroupsForInclusionMode() != null ) {
				groupIds.removeAll( getModelObject().getGroupsForInclusionMode());
			}
			getModelObject().setGroupsForInclusionMode(groupIds);
			//we invert group selection when changing mode
			getModelObject().setGroupsInclusionMode(mode);
			return new ModelObject[]{ toApply };
		}
	}
	
	private class RemoveGroupsAction implements ITransSelectionAwareAction {

		/**
		 * Cached state; it changes only in selectionChanged, and isEnabled just returns it.
		 */
		boolean enabled;
		
		public Image getImage() {
			return getDashboard().getImages().get( AdminConsoleKeys.COMMON_REMOVE_16);
		}

		@Override
		public String getText() {
			return "Remove delivery groups";
		}

		@Override
		public void run(int actionType, int flags) {
			applyChanges( new ApplyRemoveGroups() );
			updateGroupsMessage();
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			boolean oldEnabled = enabled;
			IStructuredSelection selection = (IStructuredSelection) groupsViewer.getSelection();
			boolean enabled = !selection.isEmpty();
			// Remove is possible only when the first selected element is a group.
			enabled = selection.getFirstElement() instanceof DeliveryGroup;
			//if only one group is present, remove is disabled for users who are not system admins
			if ( enabled && !AdminConsoleRoot.getRoot().isSystemAdmin()==true ) {
				int groupsNums = ((IStructuredContentProvider)groupsViewer.getContentProvider()).getElements(groupsViewer.getInput()).length;
				if ( groupsNums <= 1 ) {
					enabled = false;
				}
			}
			// Redraws only when the state actually changes, so the group box repaints the action's
			// enabled look.
			if ( oldEnabled!=enabled ) {
				this.enabled = enabled;
				group.redraw();
			} 
		} 
	}
	
	/**
	 * Casts each element to DeliveryGroup and compares IDs in reverse, giving descending ID order.
	 */
	private class GroupSorter extends ViewerSorter {
	    @Override
	    public int compare(Viewer viewer, Object e1, Object e2) {
	    	DeliveryGroup o1 = (DeliveryGroup )e1;
	        DeliveryGroup o2 = (DeliveryGroup)e2;
	        return o2.getId().compareTo( o1.getId() );
	    }
	}
	
	/**
	 * Open and double-click events both lead to the same navigation.
	 */
	private class GroupsRevealListener implements IOpenListener, IDoubleClickListener {

		@Override
		public void open(OpenEvent event) {
			reveal();
		}

		@Override
		public void doubleClick(DoubleClickEvent event) {
			reveal();
		}
		
		private void reveal() {
			IStructuredSelection selection = (IStructuredSelection) groupsViewer.getSelection();
			Object selectedGroup = selection.getFirstElement();
			// A double-click lands here as an open event; anything that is not a group is ignored.
			if ( selectedGroup instanceof DeliveryGroup ) {
				getDashboard().getNavigationManager().selectAndReveal(GroupsNode.class, selectedGroup );
			}
			
		}
	}
	
	/**
	 * Queued by updateOnUi so that modelChanged runs on the display thread.
	 */
	private class UpdateUiRunnable implements Runnable {
		@Override
		public void run() {
			modelChanged();
		}		
	}
	
}
