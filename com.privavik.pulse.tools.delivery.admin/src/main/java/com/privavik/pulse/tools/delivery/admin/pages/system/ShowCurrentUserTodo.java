/*
 * Keeps one to-do item up to date with the logged-in user id and the hub host and port. It has no
 * label and no details page. The constructor listens for outgoing-change and node-change events,
 * creates the item, loads its image and fills it once. Every listener callback calls updateToDos
 * again. updateToDos parses the server URL into host and port, then queues an UpdateCurrentUser
 * runnable on the display thread, which writes the text into the item.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INodeChangeListener;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ShowCurrentUserTodo extends AbstractMasterNode implements
		IOutgoingChangesListener, INodeChangeListener {

	private ITransToDoItem supportItem;

	private Image image;

	public ShowCurrentUserTodo(IAdminDashboard dashboard) {
		super(null, dashboard);
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
		dashboard.getNavigationManager().addNodeChangeListener(this);
		supportItem = dashboard.getToDoProvider().newToDoItem();
		image = dashboard.getImages().get(
				AdminConsoleKeys.NOTIFICATION_LOG_USER_IMAGE);
		// Fills the item once right away, before any change event arrives.
		updateToDos();
	}

	private void updateToDos() {
		String equivalentServerURL = AdminConsoleRoot.getRoot()
				.getEquivalentServerURL();
		String hubHost = null;
		String port = null;
		try {
			// If parsing throws, the method logs a warning and returns, and the item keeps its
			// earlier text.
			URI uri = URIUtil.fromString(equivalentServerURL);
			hubHost = uri.getHost();
			// getPort returns -1 when the URL has no explicit port, so "80" is shown then; an
			// explicit port such as 8443 gives "8443".
			port = String.valueOf(uri.getPort() != -1 ? uri.getPort() : 80);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not parse server url"); //$NON-NLS-1$
			return;
		}

		// asyncExec queues the update on the display's UI thread and returns without waiting.
		Display.getDefault().asyncExec(new UpdateCurrentUser(hubHost, port));
	}

	public void nodeChanged(AbstractMasterNode node) {
		updateToDos();
	}

	public void outgoingObjectsListChanged(Set<VersionedModelObject> objects) {
		updateToDos();
	}

	public void outgoingObjectUpdatedAgain(VersionedModelObject object) {
		updateToDos();
	}

	public void promotableObjectsListChanged(Set<VersionedModelObject> objects) {
		updateToDos();
	}

	public String getLabel() {
		return null;
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite composite) {
		return null;
	}

	/**
	 * Host and port are fixed when updateToDos runs, while the user id is read from the console
	 * root only when run executes.
	 */
	private final class UpdateCurrentUser implements Runnable {

		private String hubHost;

		private String port;

		public UpdateCurrentUser(String hubHost, String port) {
			this.hubHost = hubHost;
			this.port = port;
		}

		public void run() {
			// The second text has the form "Hub: host:80".
			supportItem.show(image, MessageFormat.format(
					"Logged in as {0}", //$NON-NLS-1$
					AdminConsoleRoot.getRoot().getUserId()), MessageFormat
					.format("Hub: {0}:{1}", hubHost, port), null, -1, null); //$NON-NLS-2$ //$NON-NLS-1$
		}

	}

}
