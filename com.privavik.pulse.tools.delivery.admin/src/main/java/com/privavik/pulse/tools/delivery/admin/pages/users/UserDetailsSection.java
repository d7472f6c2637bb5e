/*
 * Shows details of the user selected in the users list, in a group that stacks a placeholder panel
 * and a details panel and switches between them as the selection changes. createControls must run
 * before any selection or model event arrives, because both handlers use the widgets it builds. On
 * a selection, the user's delivery-group memberships and a few attributes become label/value rows,
 * which feed two two-column tables. The section also listens to the shared group-users model and
 * reruns the update on the UI thread when that model changes, and it stops listening once the
 * group widget is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.users;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemUsersAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.EditUserAction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Gets events from two sources, the users list selection and inbound model changes, and both paths
 * end in updateInfo.
 */
public class UserDetailsSection implements ISelectionChangedListener,
		IImmutableModelObjectListener<ImmutableModelObject> {
	private TransGroup group;
	private TransTableViewer membershipTable;
	private TransTableViewer detailsTable;
	private EditUserAction editUserAction;

	/**
	 * The group's layout shows only its topControl, so detailsComposite and emptyComposite fill
	 * the same area and exactly one is visible.
	 */
	private StackLayout stackLayout;
	private TransComposite detailsComposite;
	private TransComposite emptyComposite;

	private final IAdminDashboard dashboard;
	private final UsersSection usersSection;

	public UserDetailsSection(IAdminDashboard dashboard, UsersSection usersSection) {
		this.dashboard = dashboard;
		this.usersSection = usersSection;
	}

	/**
	 * Builds the whole widget tree once, selects the placeholder panel, and registers this section
	 * on the group-users root; the dispose listener added below undoes that registration.
	 */
	public void createControls(Composite parent) {
		ITransBrandingProvider branding = dashboard.getBranding();

		group = new TransGroup("createadmingroup", branding, parent);
		stackLayout = new StackLayout();
		group.setLayout(stackLayout);
		GridData groupGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGD);
		group.setText("Selected User Details");
		group.setAccessControl(new SystemUsersAccessControl());
		// Without this, the model listener registered at the end of this method would outlive the
		// widgets it updates.
		group.addDisposeListener(new UserSectionDisposeListener(this));

		detailsComposite = new TransComposite("detailsComposite", branding, group);
		detailsComposite.setBackgroundContributor(group);
		detailsComposite.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));

		TransLabel membershipLabel = new TransLabel(branding, detailsComposite);
		membershipLabel.setBackgroundContributor(group);
		GridData labelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		labelGD.horizontalIndent = 4;
		labelGD.verticalIndent = 4;
		membershipLabel.setLayoutData(labelGD);
		membershipLabel.setFont(dashboard.getToolkit().createManagedFont(
				membershipLabel, SWT.NORMAL, 1));
		membershipLabel.setText("Group Membership");

		TransLabel membershipDesc = new TransLabel(branding, detailsComposite);
		membershipDesc.setBackgroundContributor(group);
		GridData memberShipDescGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		memberShipDescGD.horizontalIndent = 4;
		membershipDesc.setLayoutData(memberShipDescGD);
		membershipDesc.setText("Lists all delivery groups the user is associated with and the user's role in the group, if any.");

		// Both tables use the DetailsTable visualization and differ only in id and headers;
		// ArrayContentProvider lets setInput take the plain Object arrays built in updateInfo.
		membershipTable = new DetailsTable("mambershiptable", branding, "Group",
				"Role").createViewer(detailsComposite);
		membershipTable.getTable().setBackgroundContributor(group);
		GridData memberShipGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		membershipTable.getTable().setLayoutData(memberShipGD);
		membershipTable.setContentProvider(new ArrayContentProvider());

		TransLabel detailsLabel = new TransLabel(branding, detailsComposite);
		detailsLabel.setBackgroundContributor(group);
		GridData detailsLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		detailsLabelGD.horizontalIndent = 4;
		detailsLabel.setLayoutData(detailsLabelGD);
		detailsLabel.setFont(dashboard.getToolkit().createManagedFont(
				detailsLabel, SWT.NORMAL, 1));
		detailsLabel.setText("Details");

		TransLabel detailsDesc = new TransLabel(branding, detailsComposite);
		detailsDesc.setBackgroundContributor(group);
		GridData detailsDescGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		detailsDescGD.horizontalIndent = 4;
		detailsDesc.setLayoutData(detailsDescGD);
		detailsDesc.setText("The following detailed information is associated with this user.");

		detailsTable = new DetailsTable("detailsTable", branding, "Details", "Value")
				.createViewer(detailsComposite);
		detailsTable.getTable().setBackgroundContributor(group);
		GridData detailsTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		detailsTable.getTable().setLayoutData(detailsTableGD);
		detailsTable.setContentProvider(new ArrayContentProvider());

		emptyComposite = new TransComposite("emptycomposite", branding, group);
		emptyComposite.setBackgroundContributor(group);
		emptyComposite.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout()));
		TransLabel pleaseSelectUserLabel = new TransLabel(branding, emptyComposite);
		pleaseSelectUserLabel.setBackgroundContributor(group);
		pleaseSelectUserLabel.setText("Select an user to see details");
		pleaseSelectUserLabel.setFont(dashboard.getToolkit().createManagedFont(
				pleaseSelectUserLabel, SWT.NORMAL, 1));
		pleaseSelectUserLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true));
		// show the placeholder until a user is selected
		stackLayout.topControl = emptyComposite;

		// The action takes its selection from selectionChanged, which sets its access control
		// first.
		editUserAction = new EditUserAction(dashboard, group, usersSection);
		group.addAction(editUserAction);

		// From here on, modelReceivedInboundChanges is called for inbound changes to the shared
		// group-users model.
		AdminConsoleRoot.getRoot().getGroupUsersRoot()
				.addImmutableModelObjectListener(this);
	}

	public Control getControl() {
		return group;
	}

	/**
	 * A null value means nothing is selected, which turns updateInfo into a no-op, so a model
	 * refresh after the selection is cleared cannot bring back stale details.
	 */
	private ResolvedUser selectedUser;

	/**
	 * The event goes to the edit action before the empty check, so the action tracks every
	 * selection, including an empty one; access control is looked up from the group on each call.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		ITransAccessControl parentAC = group.findAccessControl();
		editUserAction.setAccessControl(parentAC);
		editUserAction.selectionChanged(event);

		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		// Clearing the selection restores the default title and the placeholder; layout(true,
		// true) also lays out the children so the swap becomes visible.
		if (selection.isEmpty()) {
			selectedUser = null;
			group.setText("Selected User Details");
			stackLayout.topControl = emptyComposite;
			group.layout(true, true);
			return;
		}

		// With a multi-selection only the first element is shown; the cast expects the list to
		// hold ResolvedUser elements.
		selectedUser = (ResolvedUser) selection.getFirstElement();
		updateInfo();
	}

	/**
	 * Rebuilds both tables from the current model state for selectedUser, so it serves both a new
	 * selection and a model refresh.
	 */
	private void updateInfo() {
		if (selectedUser == null)
			return;

		List<Object> input = new ArrayList<Object>();
		DeliveryGroupUsers groupUser = AdminConsoleRoot.getRoot()
				.getGroupUsersRoot();
		// If the root or its groups are missing, the membership table gets an empty array, but the
		// details table is still filled.
		if (groupUser != null && groupUser.getGroups() != null) {
			SortedSet<DeliveryGroupUserGroup> groupSets = groupUser.getGroups();
			// The loop variable hides the group field, so inside this loop group means the
			// DeliveryGroupUserGroup.
			for (DeliveryGroupUserGroup group : groupSets) {
				// A null result means the user is not in this group, so the group adds no row.
				DeliveryGroupUser e = group.getUserByID(selectedUser.getUser().getId());
				if (e != null) {
					DeliveryGroup deliveryGroup = AdminConsoleRoot.getRoot()
							.getDeliveryGroup(group.getId());

					// A membership whose delivery group is unknown or marked deleted is skipped,
					// so it never appears as a row.
					if (deliveryGroup == null || deliveryGroup.isDeleted())
						continue;

					// The Role column reads "Group Admin" when the membership has admin capability
					// and is blank otherwise.
					UserDetailsObject udo = new UserDetailsObject(deliveryGroup.getName(),
							e.hasAdminCapability() == true ? "Group Admin" : "");
					input.add(udo);
				}
			}
		}
		membershipTable.setInput(input.toArray());

		List<Object> detailsInput = new ArrayList<Object>();
		// The LONG date style uses the default locale; getCreatedOn is passed to Date(long), which
		// reads it as milliseconds since the epoch.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		detailsInput.add(new UserDetailsObject("Created On", df.format(new Date(
				selectedUser.getUser().getCreatedOn()))));
		// This flag comes from the root across all groups, separately from the membership rows
		// built above.
		detailsInput.add(new UserDetailsObject("Group Admin", AdminConsoleRoot.getRoot().isAdminOfAnyGroup(selectedUser.getUser().getId()) == true ? "Yes"
				: "No"));
		detailsInput.add(new UserDetailsObject("System Admin",
				selectedUser.isSystemAdmin() == true ? "Yes" : "No"));
		detailsTable.setInput(detailsInput.toArray());

		// The panel is switched only after both inputs are set, and the title then names the
		// selected user.
		stackLayout.topControl = detailsComposite;
		group.setText("About " + selectedUser.getUser().getName());
		group.layout(true);
	}

	/**
	 * One table row: the label shown in the first column and the text shown in the second.
	 */
	private class UserDetailsObject {
		private String details;
		private String value;

		public UserDetailsObject(String details, String value) {
			this.details = details;
			this.value = value;
		}

		public String getDetails() {
			return details;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Column order is DETAILS then VALUE, and every switch in DetailsTable handles both constants.
	 */
	private enum DetailsColumns {
		DETAILS, VALUE;
	}

	private class DetailsTable extends
			TraditionalTransTableVisualization<UserDetailsObject, DetailsColumns> {
		private final String detailColumnName;
		private final String valueColumnName;

		public DetailsTable(String id, ITransBrandingProvider branding,
				String detailColumnName, String valueColumnName) {
			super(id, branding, DetailsColumns.class);
			this.detailColumnName = detailColumnName;
			this.valueColumnName = valueColumnName;
		}

		@Override
		protected String getText(UserDetailsObject user, DetailsColumns attr) {
			switch (attr) {
			case DETAILS:
				return user.getDetails();
			case VALUE:
				return user.getValue();
			}
			// No constant reaches this line; Java requires a return after a switch that does not
			// cover every path.
			return null;
		}

		@Override
		protected int compare(UserDetailsObject o1, UserDetailsObject o2) {
			// Rows compare by label with String.compareTo, which is case-sensitive; a null label
			// would throw.
			return o1.getDetails().compareTo(o2.getDetails());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(DetailsColumns attr,
				TransTableViewer table) {
			switch (attr) {
			case DETAILS:
				return new ColumnWeightData(60, true);
			case VALUE:
				return new ColumnWeightData(40, true);
			}
			return null;
		}

		@Override
		protected String getColumnHeader(DetailsColumns attr) {
			// Headers come from the constructor, so one class serves both "Group/Role" and
			// "Details/Value".
			switch (attr) {
			case DETAILS:
				return detailColumnName;
			case VALUE:
				return valueColumnName;
			}
			return null;
		}
	}

	private final class UserSectionDisposeListener implements DisposeListener {
		/**
		 * Holds the outer section explicitly because that object is the one registered as the
		 * model listener.
		 */
		private final UserDetailsSection section;

		public UserSectionDisposeListener(UserDetailsSection section) {
			this.section = section;
		}

		public void widgetDisposed(DisposeEvent e) {
			DeliveryGroupUsers users = AdminConsoleRoot.getRoot().getGroupUsersRoot();
			// If the root no longer exists there is nothing to unregister from.
			if (users != null)
				users.removeImmutableModelObjectListener(section);
		}
	}

	/**
	 * Model changes may arrive off the UI thread, so the refresh is posted with asyncExec; other
	 * model types are ignored.
	 */
	public void modelReceivedInboundChanges(ImmutableModelObject model) {
		// refresh on the UI thread when group memberships change
		if (model instanceof DeliveryGroupUsers && !group.isDisposed())
			group.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The widget can be disposed between posting the task and running it, so
					// disposal is checked again.
					if (!group.isDisposed())
						updateInfo();
				}
			});
	}
}
