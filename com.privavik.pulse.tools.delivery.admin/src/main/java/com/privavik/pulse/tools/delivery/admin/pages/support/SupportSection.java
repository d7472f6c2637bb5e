/*
 * Shows the admin console's list of assistance requests (support bundle metadata) in a checkbox
 * table and keeps it in step with model changes. The bundles live in one sorted set that is
 * changed only under supportBundlesLock, by callbacks from the console root and from the inbound
 * data service. Each change calls refresh, which queues a runnable on the SWT display thread. That
 * runnable applies visibility, resets the viewer input, re-syncs the select/deselect actions and
 * shows either an empty-state message or the table. Bundles whose package is deleted under a
 * deny-use expiration policy are sent to the server for deletion by a background job.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.UserAssistanceAccessControl;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Acts as both the details section and a listener on versioned and inbound model changes.
 * Listeners are registered only at the end of createControls, so no callback reaches refresh
 * before group and supportViewer exist.
 */
public class SupportSection extends
		ConsoleModelObjectSection<DeliverySupportBundleMetadata> implements
		IDetailsSection,
		IVersionedModelObjectListener<VersionedModelObject>, IInboundModelObjectsListener {

	/**
	 * Declaration order is the column order, because setupViewer walks values() in order.
	 */
	private static enum SupportColumn {
		DATE("Creation Date"),

		IP_ADDRESS("Ip Address"),

		USER("User"), 
		
		STATUS("Status");

		private String header;

		private SupportColumn(String header) {
			this.header = header;
		}

		public String getHeader() {
			return this.header;
		}
	}

	/**
	 * Null until createControls runs, so getControl returns null before then.
	 */
	private TransGroup group;
	private final IAdminDashboard dashboard;
	private TransCheckboxTableViewer supportViewer;
	/**
	 * Receives the table's selection events and is also called directly by the refresh runnable to
	 * recompute action state.
	 */
	private SupportBundleSelectionListener supportBundleSelectionListener;
	/**
	 * Guarded by supportBundlesLock. The field is replaced by the result of
	 * AccessControlUtil.selectVisible in deleteBundlesForDeletedPackage and on every refresh, so
	 * the viewer input is whichever set is current at that moment.
	 */
	private SortedSet<DeliverySupportBundleMetadata> supportBundles = new TreeSet<DeliverySupportBundleMetadata>();
	/**
	 * A dedicated monitor, kept apart from the set itself, because the set reference is swapped on
	 * every refresh and a lock on the set would not stay the same object.
	 */
	private final Object supportBundlesLock = new Object();

	private DownloadSupportBundleAction downloadAction;
	private DeleteSupportAction deleteAction;
	private CloseSupportStatusAction supportCloseAction;
	private SupportSelectAllAction supportSelectAllAction;
	private SupportDeselectAllAction supportDeselectAllAction;
	private SupportAdminCommentAction supportCommentAction;
	private TransComposite messageComposite;
	private TransComposite tableComposite;
	private StackLayout stackLayout;
	private UnreadSupportStatusAction markUnreadAction;
	private FilterClosedSupportAction filterClosedAction;

	/**
	 * The listener is bound to this section before anything else, and the initial list replaces
	 * the field's empty TreeSet with whatever set the root holds now.
	 */
	public SupportSection(IAdminDashboard dashboard,
			SupportBundleSelectionListener supportBundleSelectionListener) {
		super(dashboard);
		this.dashboard = dashboard;
		this.supportBundleSelectionListener = supportBundleSelectionListener;
		this.supportBundleSelectionListener.setSection(this);
		this.supportBundles = AdminConsoleRoot.getRoot()
				.getSupportBundleMetadata();
	}

	
	public IAdminDashboard getDashboard() {
		return this.dashboard;
	}

	/**
	 * Builds the group, wires every action to the others and registers the model listeners. Most
	 * of the cross-links exist so that one action's run can re-enable or disable its siblings.
	 */
	private Control createControlsInternal(Composite composite) {
		ITransBrandingProvider branding = getDashboard().getBranding();
		group = new TransGroup("supportlistgroup", branding, composite);
		group.setText("Assistance Requests");
		// Disposing the group unregisters both listeners, so a disposed section stops receiving
		// model callbacks.
		group.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(
						SupportSection.this);
				DeliveryDataService.getInstance()
				.removeInboundModelObjectsListener(SupportSection.this);
			}
		});
		
		group.setAccessControl(new UserAssistanceAccessControl());

		// The group stacks two children and shows one at a time: messageComposite when the list is
		// empty, tableComposite otherwise.
		stackLayout = new StackLayout();
		group.setLayout(stackLayout);
		group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false, 2, 1));
		
		messageComposite = new TransComposite("tableofbundles", branding, group, SWT.NONE);
		tableComposite = new TransComposite("messageboundles", branding, group, SWT.NONE);
		
		GridLayout messageLayout = new GridLayout();
		messageLayout = GridLayoutUtil.toGroupWithTableLayout(messageLayout);
		messageComposite.setLayout(messageLayout);
		GridData messageLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		messageLayoutData = GridLayoutUtil.toGroupData(messageLayoutData);
		messageComposite.setLayoutData(messageLayoutData);
		
		TransLabel label = new TransLabel(branding, messageComposite);
		label.setBackgroundContributor(group);
		label.setText("No assistance requests have been submitted.\n\nIn order to allow users to create assistance request, enable user assistance on in the security policy associated with the package.");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		
		GridLayout tableLayout = new GridLayout();
		tableLayout = GridLayoutUtil.toGroupWithTableLayout(tableLayout);
		tableComposite.setLayout(tableLayout);
		GridData tableLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		tableLayoutData = GridLayoutUtil.toGroupData(tableLayoutData);
		tableLayoutData.heightHint = 350;
		tableComposite.setLayoutData(tableLayoutData);
		
		downloadAction = new DownloadSupportBundleAction(getDashboard(), group);
		group.addAction(downloadAction);
		supportBundleSelectionListener.setDownloadAction(downloadAction);

		
		group.addAction(new TransSeparator());
		supportCommentAction = new SupportAdminCommentAction(dashboard, group);
		group.addAction(supportCommentAction);
		group.addAction(new TransSeparator());
		markUnreadAction = new UnreadSupportStatusAction(dashboard, group);
		group.addAction(markUnreadAction);
		supportCloseAction = new CloseSupportStatusAction(dashboard, group);
		group.addAction(supportCloseAction);

		// The delete action gets the outer composite rather than the group, unlike the other
		// actions.
		deleteAction = new DeleteSupportAction(dashboard, composite);
		// Close and delete hold references to each other so each can update the other's
		// enablement.
		deleteAction.setCloseAction(supportCloseAction);
		supportCloseAction.setSupportAction(deleteAction);
		group.addAction(deleteAction);

		group.addAction(new TransSeparator());

		// The visualization supplies SWT.CHECK style, enum-ordered columns and a sorter based on
		// the bundles' natural order.
		supportViewer = new SupportVisualization("support-table", branding,
				SupportColumn.class).createViewer(tableComposite);
		final GridData viewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewerLayoutData.heightHint = 250;
		supportViewer.getTable().setLayoutData(viewerLayoutData);
		supportViewer.setContentProvider(new ArrayContentProvider());
		// This must come after the group exists, since visibility filtering takes the group. It
		// also schedules deletions of bundles whose package is already deleted before the first
		// input is set.
		filterInterestingBundles();
		supportViewer.setInput(supportBundles);
		supportViewer.addSelectionChangedListener(supportBundleSelectionListener);
		// One check-state change notifies delete, close and mark-unread, each of which decides its
		// own enablement.
		supportViewer.addCheckStateListener(deleteAction);
		supportViewer.addCheckStateListener(supportCloseAction);
		supportViewer.addCheckStateListener(markUnreadAction);

		supportSelectAllAction = new SupportSelectAllAction(dashboard,
				supportViewer,group);
		supportDeselectAllAction = new SupportDeselectAllAction(dashboard,
				supportViewer,group);

		supportSelectAllAction
				.setDeselectAction(supportDeselectAllAction);
		supportDeselectAllAction
				.setSelectAllAction(supportSelectAllAction);
		
		supportSelectAllAction.setCloseSupportAction(supportCloseAction);
		supportSelectAllAction.setDeteleteAction(deleteAction);
		supportSelectAllAction.setMarkUnreadAction(markUnreadAction);

		supportDeselectAllAction
				.setCloseAction(supportCloseAction);
		supportDeselectAllAction.setDeleteAction(deleteAction);
		supportDeselectAllAction.setUnreadAction(markUnreadAction);

		
		supportBundleSelectionListener.setParent(group);
		supportBundleSelectionListener
				.setDeSelectAllAction(supportDeselectAllAction);
		supportBundleSelectionListener
				.setSelectAllAction(supportSelectAllAction);
		supportBundleSelectionListener.setCommentAction(supportCommentAction);
		supportBundleSelectionListener
				.setCloseSupportAction(supportCloseAction);
		supportBundleSelectionListener.setDeleteSupportAction(deleteAction);
		supportBundleSelectionListener.setUnreadSupportAction(markUnreadAction);
		supportBundleSelectionListener.setViewer(supportViewer);

		supportCommentAction.setDeleteAction(deleteAction);
		supportCommentAction.setCloseAction(supportCloseAction);
		downloadAction.setDeleteAction(deleteAction);

		group.addAction(supportSelectAllAction);
		group.addAction(supportDeselectAllAction);
		markUnreadAction.setDeleteAction(deleteAction);
		markUnreadAction.setCloseAction(supportCloseAction);
		
		// Added before the viewer filter below, which reads this action's state for every element.
		filterClosedAction = new FilterClosedSupportAction(dashboard, supportViewer, group);
		group.addAction(filterClosedAction);
		supportViewer.addFilter(new SupportBundlesViewerFilter());

		// Registered last among the wiring steps, so any callback that triggers refresh finds the
		// viewer and all actions in place.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);

		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(dashboard, AdminHelpLink.support_bundle_mgmt));
		
		// The first view is picked from the set as it stands after filterInterestingBundles.
		stackLayout.topControl = getTopControl();
		group.layout(true, true);
		return group;
	}

	/**
	 * Reads the current set without taking the lock. An empty set shows the message page.
	 */
	private Control getTopControl() {
		return supportBundles.isEmpty() ? messageComposite : tableComposite;
	}

	public TransCheckboxTableViewer getViewer() {
		return supportViewer;
	}

	/**
	 * Handles a batch from the data service. Additions are applied first, then removals, then a
	 * single refresh for the whole batch.
	 */
	@Override
	public void receivedInboundModelChanges(
			Set<ModelObject> addedObjects,
			Set<ModelObject> removedObjects) {
		synchronized (this.supportBundlesLock) {
			for (ModelObject added : addedObjects) {
				if (added instanceof DeliverySupportBundleMetadata) {
					this.supportBundles
							.add((DeliverySupportBundleMetadata) added);
				}
			}

			// the second set also holds the bundles that were only updated: those stay listed
			Set<DeliverySupportBundleMetadata> listed = AdminConsoleRoot.getRoot().getSupportBundleMetadata();
			for (ModelObject removed : removedObjects) {
				if (removed instanceof DeliverySupportBundleMetadata && !listed.contains(removed)) {
					this.supportBundles
							.remove((DeliverySupportBundleMetadata) removed);
				}
			}
			// Runs inside the lock only to queue the UI runnable. The set itself is reassigned
			// later, on the display thread.
			refresh();
		}
	}

	/**
	 * Only bundle metadata changes the list, but any added model object still triggers a refresh.
	 */
	public void modelAdded(VersionedModelObject vmo) {
		synchronized (this.supportBundlesLock) {
			if (vmo instanceof DeliverySupportBundleMetadata) {
				this.supportBundles.add((DeliverySupportBundleMetadata) vmo);
			}

			refresh();
		}
	}

	/**
	 * Updates alone never change the list. It changes only through add, commit, inbound changes
	 * and the visibility filter.
	 */
	public void modelUpdated(VersionedModelObject vmo,
			ModelObject... objectsUpdated) {
		// do nothing
	}

	@Override
	protected void modelChanged() {

	}

	@Override
	public void setMasterNode(AbstractMasterNode node) {

	}

	@Override
	public Control getControl() {
		return this.group;
	}

	/**
	 * Carries the bundles collected by deleteBundlesForDeletedPackage and sends one server request
	 * for all of them off the UI thread.
	 */
	class DeletePackageBundlesJob extends Job {

		private SortedSet<DeliverySupportBundleMetadata> bundlesToDelete;

		public DeletePackageBundlesJob(
				SortedSet<DeliverySupportBundleMetadata> bundlesToDelete) {
			super("Delete Package Assistance Request");
			this.bundlesToDelete = bundlesToDelete;
		}
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// An empty set sends no request but still reaches the refresh in finally.
				if (!this.bundlesToDelete.isEmpty()) {
					DeleteSupportRequest request = new DeleteSupportRequest();
					// The request carries bundle ids only. Two bundles with the same id give one
					// entry.
					request.setBundlesToDelete(new HashSet<String>());
					for (DeliverySupportBundleMetadata metadata : this.bundlesToDelete) {
						request.getBundlesToDelete().add(metadata.getId());
					}
					// Any DeliveryException is logged at SEVERE and the job still ends normally.
					DeliveryWebServiceClient.getInstance().invoke((DeliveryWebServiceRequest) request);
				}
			} catch (DeliveryException e) {
				DeliveryLog.io().log(Level.SEVERE, "Cannot delete assistance requests", e);
			} finally {
				// Runs on both the success and the failure path, so the table is re-read either
				// way. The local set is not changed here.
				refresh();
			}
			// The status is OK on both paths, so a failed deletion shows up only in the log.
			return Status.OK_STATUS;
		}
	}

	/**
	 * A committed bundle marked deleted is removed; any other committed bundle is added. Every
	 * commit triggers a refresh, whatever its type.
	 */
	public void modelCommitted(VersionedModelObject vmo) {
		synchronized (this.supportBundlesLock) {
			if (vmo instanceof DeliverySupportBundleMetadata) {
				if (vmo.isDeleted()) {
					this.supportBundles.remove((DeliverySupportBundleMetadata) vmo);
				} else {
					this.supportBundles.add((DeliverySupportBundleMetadata) vmo);
				}
			}
			refresh();
		}
	}

	/**
	 * Reacts only to a deleted package whose security policy's expiration includes deny-use. It
	 * does not take the lock itself, because deleteBundlesForDeletedPackage takes it.
	 */
	public void modelPromoted(VersionedModelObject vmo) {
		if (vmo instanceof DeliveryPackage) {
			DeliveryPackage dp = (DeliveryPackage)vmo;
			if (dp.isDeleted()) {
				// The policy is looked up again through the root by id instead of using the object
				// the package holds.
				if (AdminConsoleRoot.getRoot().getSecurityPolicy(dp.getPolicies().getSecurityPolicy().getId()).getOnExpiration().hasDenyUse()) {
					deleteBundlesForDeletedPackage(dp);
				}
			}
		}
	}

	/**
	 * Same add/remove rule as modelCommitted. Any exception from the deleted check or the set
	 * change is swallowed, and the refresh still happens.
	 */
	public void modelReceivedInboundChanges(VersionedModelObject vmo) {
		synchronized (this.supportBundlesLock) {
			if (vmo instanceof DeliverySupportBundleMetadata) {
				try {
					if (vmo.isDeleted()) {
						this.supportBundles.remove((DeliverySupportBundleMetadata) vmo);
					} else {
						this.supportBundles.add((DeliverySupportBundleMetadata) vmo);
					}
				} catch (Exception e) {
				}
			}
			refresh();
		}
	}

	/**
	 * Can be called from any thread, including the delete job's thread. It returns quietly once
	 * the group is disposed.
	 */
	private void refresh() {
		if (group.isDisposed()) {
			return;
		}
		Display display = group.getDisplay();
		if (display == null) {
			return;
		}
		// The top control is chosen now, from the set as it stands at call time, not when the
		// runnable later executes.
		display.asyncExec(new SupportSectionRefreshRunnable(display, supportViewer,
				supportSelectAllAction, supportDeselectAllAction,
				supportBundleSelectionListener, group, getTopControl()));
	}

	/**
	 * Captures the widgets and actions at scheduling time and applies them on the display thread.
	 */
	private class SupportSectionRefreshRunnable implements Runnable {
		private final Display display;
		private TransCheckboxTableViewer supportViewer;
		private SupportBundleSelectionListener selectionListener;
		private SupportSelectAllAction supportSelectAllAction;
		private SupportDeselectAllAction deselectAllAction;
		private Control topComposite;
		private TransGroup group;

		private SupportSectionRefreshRunnable(Display display,
				TransCheckboxTableViewer supportViewer,
				SupportSelectAllAction supportSelectAllAction,
				SupportDeselectAllAction deselectAllAction,
				SupportBundleSelectionListener selectionListener, TransGroup group, Control topComposite) {
			this.display = display;
			this.supportViewer = supportViewer;
			this.supportSelectAllAction = supportSelectAllAction;
			this.deselectAllAction = deselectAllAction;
			this.selectionListener = selectionListener;
			this.group = group;
			this.topComposite = topComposite;
		}
		@Override
		public void run() {
			// The section may have been disposed between scheduling and running, so each widget is
			// checked again here.
			if (display==null || display.isDisposed() || this.group.isDisposed()) {
				return;
			}

			// The visibility filter result replaces the field under the lock, so later readers of
			// supportBundles see only visible bundles.
			synchronized (SupportSection.this.supportBundlesLock) {
				SupportSection.this.supportBundles = AccessControlUtil.selectVisible(SupportSection.this.supportBundles, this.group);
				this.supportViewer.setInput(supportBundles);
				this.supportViewer.refresh();
			}
			Object in = this.supportViewer.getInput();
			StructuredSelection structuredSelection = (StructuredSelection) this.supportViewer
					.getSelection();
			// When a bundle row is selected, the selection listener is replayed so every action
			// recomputes its enablement from the fresh data.
			if (structuredSelection != null
					&& structuredSelection.getFirstElement() instanceof DeliverySupportBundleMetadata) {
				this.selectionListener
						.selectionChanged(new SelectionChangedEvent(
								this.supportViewer, structuredSelection));
			} else {
				// Without a selection, enablement follows the checked count. For example, with 3
				// bundles and 0 checked, select-all turns on and deselect-all turns off. With 3
				// checked, deselect-all turns on and select-all turns off. With 1 checked,
				// select-all turns on and deselect-all keeps its state. An empty input changes
				// nothing.
				if (in instanceof Set) {
					if (!((Set<?>) in).isEmpty()) {
						Object[] checked = this.supportViewer
								.getCheckedElements();
						if (checked.length != ((Set<?>) in).size()) {
							this.supportSelectAllAction.setEnabled(true);
						}
						if (checked.length == 0) {
							this.deselectAllAction.setEnabled(false);
						}
						if (checked.length == ((Set<?>) in).size()) {
							this.deselectAllAction.setEnabled(true);
							this.supportSelectAllAction.setEnabled(false);
						}
					}
				}
			}
			((StackLayout)this.group.getLayout()).topControl = topComposite;
			// A full relayout is needed for the StackLayout to show the newly chosen page.
			this.group.layout(true, true);
		}
	}

	/**
	 * Supplies text, order, widths and the checkbox style for the support table.
	 */
	private class SupportVisualization
			extends
			TraditionalTransTableVisualization<DeliverySupportBundleMetadata, SupportColumn> {
		private TransCheckboxTableViewer viewer;
		/**
		 * Short date with medium time, in the default locale.
		 */
		private DateFormat formatter = DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

		public SupportVisualization(String name,
				ITransBrandingProvider branding, Class<SupportColumn> columnClass) {
			super(name, branding, columnClass);
		}

		@Override
		protected String getText(DeliverySupportBundleMetadata info,
				SupportColumn column) {
			switch (column) {
			case DATE:
				// The creation date is handed to the Date constructor, which reads it as epoch
				// milliseconds.
				return formatter.format(new Date(info.getCreationDate()));
			case IP_ADDRESS:
				// Missing IP or user values show as empty cells instead of failing.
				return info.getIpAddress() == null ? "" : info.getIpAddress();
			case USER:
				return info.getSystemUser() == null ? "" : info
						.getSystemUser();
				case STATUS:
					return info.getStatus().getLabel();
			default:
				return "";
			}
		}

		/**
		 * The sort order is the bundles' own compareTo, whatever column is chosen.
		 */
		@Override
		protected int compare(DeliverySupportBundleMetadata o1,
				DeliverySupportBundleMetadata o2) {
			return o1.compareTo(o2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(SupportColumn column,
				TransTableViewer viewer) {
			// Every column gets the same weight, so the four columns share the width equally, a
			// quarter each.
			return new ColumnWeightData(50);
		}

		@Override
		protected String getColumnHeader(SupportColumn column) {
			return column.getHeader();
		}

		@Override
		protected int getStyleBits() {
			return SWT.CHECK;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}

		/**
		 * Builds the checkbox viewer directly instead of through the base class, then adds columns
		 * and the sorter.
		 */
		public TransCheckboxTableViewer createViewer(Composite parent) {
			this.viewer = new TransCheckboxTableViewer("exposedsoftware", branding,
					getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return this.viewer;
		}

		protected void setupViewer(Composite parent) {
			// One viewer column per enum constant, with labels, alignment, header and width taken
			// from the overrides above.
			for (SupportColumn column : SupportColumn.values()) {
				TransTableViewerColumn viewerColumn = new TransTableViewerColumn(
						this.viewer, SWT.NONE);
				viewerColumn.setLabelProvider(getLabelProvider(column));

				viewerColumn.getColumn().setAlignment(
						getColumnAlignment(column));

				String header = getColumnHeader(column);
				if (header != null) {
					viewerColumn.getColumn().setText(header);
				}

				ColumnLayoutData layoutData = getColumnLayoutData(column,
						this.viewer);
				if (layoutData != null) {
					viewerColumn.getColumn().setLayoutData(layoutData);
				}

			}

			// The table takes its background from the parent only when the parent can supply one.
			if (parent instanceof ITransBackgroundContributor) {
				this.viewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			}
			// The sorter calls back into compare, so rows follow the bundles' natural order.
			this.viewer
					.setSorter(new TraditionalTransTableVisualization.TraditionalViewerSorter(
							this));
		}
	}
	
	/**
	 * Drops nulls and anything that is not bundle metadata.
	 */
	private final class SupportBundlesViewerFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element == null) {
				return false;
			}
			if (!(element instanceof DeliverySupportBundleMetadata)) { 
				return false;
			}
			// CLOSED bundles are hidden unless filterClosedAction reports its filter active. When
			// it is active, every bundle passes.
			if (!filterClosedAction.isFilterActive()) {
	   	      	return ((DeliverySupportBundleMetadata)element).getStatus() != DeliverySupportBundleStatus.CLOSED;
			} else {
				return true;
			}
		}
		
	}
	
	/**
	 * Clears all checks by running the deselect-all action directly. It does nothing once the
	 * group is disposed.
	 */
	public void resetChecks() {
		if (group.isDisposed()) {
			return;
		}
		if (group.getDisplay() == null) {
			return;
		}
		supportDeselectAllAction.run(0, 0);
	}
	
	/**
	 * Used at creation time. A null package means every deleted package in the root is checked.
	 */
	private void filterInterestingBundles() {
		deleteBundlesForDeletedPackage(null);
	}

	/**
	 * Builds a map of packages by id, then collects the bundles whose package id maps to one whose
	 * security policy's expiration denies use. For example, a bundle with package id P is
	 * collected only when P is in the map and P's policy has deny-use. A bundle with no package id
	 * is never collected.
	 */
	private void deleteBundlesForDeletedPackage(DeliveryPackage dp) {
		SortedSet<DeliverySupportBundleMetadata> bundlesToDelete = new TreeSet<DeliverySupportBundleMetadata>();
		Map<String,DeliveryPackage> packagesById = new TreeMap<String,DeliveryPackage>();
		if (dp==null) {
			for (DeliveryPackage deleted : (SortedSet<DeliveryPackage>) (SortedSet) AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.DELETED)) {
				packagesById.put(deleted.getId(), deleted);
			}
		} else {
			packagesById.put(dp.getId(), dp);
		}
		// Scanning and the visibility reassignment share one lock hold, so no callback can change
		// the set in between.
		synchronized (supportBundlesLock) {
			for (DeliverySupportBundleMetadata bundle : supportBundles) {
				if (bundle.getPackageId()!=null) {
					DeliveryPackage deleted = packagesById.get(bundle.getPackageId());
					if (deleted != null) {
						if (AdminConsoleRoot.getRoot().getSecurityPolicy(deleted.getPolicies().getSecurityPolicy().getId()).getOnExpiration().hasDenyUse()) {
							bundlesToDelete.add(bundle);
						}
					}
				}
			}
			// The collected bundles stay in the set here. Only the visibility filter is applied.
			supportBundles = AccessControlUtil.selectVisible(supportBundles, group);
		}
		// The job is scheduled after the lock is released, and only when there is something to
		// delete.
		if (!bundlesToDelete.isEmpty()) {
			(new DeletePackageBundlesJob(bundlesToDelete)).schedule();
		}
	}

	@Override
	public Control createControls(Composite composite) {
		return createControlsInternal(composite);
	}
	
	/**
	 * Matches by id, not identity, and uses the status of the listed copy, not the argument's. A
	 * bundle that is not listed gives false.
	 */
	public boolean isUnread(DeliverySupportBundleMetadata bundleMetadata) {
		synchronized (supportBundlesLock) {
			for (DeliverySupportBundleMetadata bundle : supportBundles) {
				if (bundle.getId().equals(bundleMetadata.getId())
						&& DeliverySupportBundleStatus.UNREAD.equals(bundle.getStatus())) {
					return true;
				}
			}
			return false;
		}
		
	}

}
