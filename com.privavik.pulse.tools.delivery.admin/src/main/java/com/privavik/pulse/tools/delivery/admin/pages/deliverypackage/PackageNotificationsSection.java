package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationSeverity;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The notifications of a package, with those inherited from its principal; the package's own
 * notifications can be added and removed. The details section follows the selection.
 */
public class PackageNotificationsSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	private TransGroup group;
	private TransTableViewer notificationsViewer;

	private enum NotificationColumn {
		TITLE, SEVERITY
	}

	public PackageNotificationsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("notificationsgroup", getDashboard().getBranding(), parent); //$NON-NLS-1$
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText("Notifications"); //$NON-NLS-1$

		notificationsViewer = new NotificationsVisualization(getDashboard().getBranding()).createViewer(group);
		notificationsViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		notificationsViewer.getTable().setBackgroundContributor(group);
		notificationsViewer.setContentProvider(new PackageNotificationsContentProvider());

		group.addAction(new AddNotificationAction());
		RemoveNotificationAction removeAction = new RemoveNotificationAction();
		group.addAction(removeAction);
		notificationsViewer.addSelectionChangedListener(removeAction);
		return group;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		notificationsViewer.addSelectionChangedListener(listener);
	}

	@Override
	protected void modelChanged() {
		if (getModelObject() == null) {
			return;
		}
		boolean allowed = DelegationAccessControlUtil.isPackageSectionAllowed(getModelObject(),
				DelegationAccessControlUtil.PackageDelegationSettings.NOTIFICATIONS);
		group.setActionsEnabled(allowed);
		notificationsViewer.setInput(getModelObject());
		group.redraw();
	}

	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		for (ModelObject updated : updatedObjects) {
			if (updated instanceof DeliveryPackage || updated instanceof DeliveryPackageNotification) {
				notificationsViewer.refresh();
				return;
			}
		}
	}

	private SortedSet<DeliveryPackageNotification> ownNotifications(DeliveryPackage pack) {
		SortedSet<DeliveryPackageNotification> notifications = pack.getNotifications();
		if (notifications == null) {
			notifications = new TreeSet<DeliveryPackageNotification>();
			pack.setNotifications(notifications);
		}
		return notifications;
	}

	/**
	 * Notification ids are numbers. The time of creation keeps them apart from those of the
	 * principal package too; within the package a new id is larger than all others.
	 */
	private String newNotificationId(DeliveryPackage pack) {
		long max = 0;
		for (DeliveryPackageNotification notification : ownNotifications(pack)) {
			try {
				max = Math.max(max, Long.parseLong(notification.getId()));
			} catch (NumberFormatException e) {
				// ids of another form do not take part
			}
		}
		return String.valueOf(Math.max(System.currentTimeMillis(), max + 1));
	}

	private class NotificationsVisualization extends
			TraditionalTransTableVisualization<DeliveryPackageNotification, NotificationColumn> {

		NotificationsVisualization(ITransBrandingProvider branding) {
			super("notifications", branding, NotificationColumn.class); //$NON-NLS-1$
		}

		@Override
		protected String getColumnHeader(NotificationColumn column) {
			return column == NotificationColumn.TITLE ? "Title" : "Severity"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected String getText(DeliveryPackageNotification notification, NotificationColumn column) {
			if (column == NotificationColumn.TITLE) {
				return ensureNotNull(notification.getTitle());
			}
			DeliveryPackageNotificationSeverity severity = notification.getSeverity();
			return severity == null ? "" : severity.name(); //$NON-NLS-1$
		}

		@Override
		protected int compare(DeliveryPackageNotification n1, DeliveryPackageNotification n2) {
			return ensureNotNull(n1.getTitle()).compareToIgnoreCase(ensureNotNull(n2.getTitle()));
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(NotificationColumn column, TransTableViewer<?> viewer) {
			return new ColumnWeightData(column == NotificationColumn.TITLE ? 80 : 20);
		}
	}

	private class AddNotificationAction implements ITransAction {

		public Image getImage() {
			return getDashboard().getImages().get(AdminConsoleKeys.COMMON_ADD_16);
		}

		public String getText() {
			return "Add notification"; //$NON-NLS-1$
		}

		public boolean isEnabled() {
			return getModelObject() != null;
		}

		public void run(int x, int y) {
			PackageDetailsDecorator decorator = getModelObject().getDecorator(
					PackageDetailsDecorator.class, getModelObject());
			final AddNotificationDialog dialog = new AddNotificationDialog(new TransDialogBrandingProvider(getDashboard()),
					getDashboard(), group.getShell(), decorator.getName());
			if (dialog.open() != Window.OK) {
				return;
			}
			applyChanges(new IApplyModelChanges<DeliveryPackage>() {
				public ModelObject[] apply(DeliveryPackage pack) {
					DeliveryPackageNotification notification = new DeliveryPackageNotification();
					notification.setId(newNotificationId(pack));
					notification.setTitle(dialog.getTitle());
					notification.setMessage(dialog.getMessage());
					notification.setSeverity(DeliveryPackageNotificationSeverity.INFO);
					ownNotifications(pack).add(notification);
					return new ModelObject[] { pack };
				}
			});
			notificationsViewer.refresh();
		}
	}

	/**
	 * Removes the selected notification; one inherited from the principal cannot be removed here.
	 */
	private class RemoveNotificationAction implements ITransSelectionAwareAction {

		private DeliveryPackageNotification selected;

		public Image getImage() {
			return getDashboard().getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
		}

		public String getText() {
			return "Remove notification"; //$NON-NLS-1$
		}

		public boolean isEnabled() {
			return selected != null && !selected.isFromPrincipal();
		}

		public void run(int x, int y) {
			final DeliveryPackageNotification toRemove = selected;
			applyChanges(new IApplyModelChanges<DeliveryPackage>() {
				public ModelObject[] apply(DeliveryPackage pack) {
					if (!ownNotifications(pack).remove(toRemove)) {
						return null;
					}
					return new ModelObject[] { pack };
				}
			});
			notificationsViewer.refresh();
		}

		public void selectionChanged(SelectionChangedEvent event) {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			selected = element instanceof DeliveryPackageNotification ? (DeliveryPackageNotification) element : null;
			group.redraw();
		}
	}
}
