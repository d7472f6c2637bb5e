/*
 * Lists, in a table inside a TransGroup, the installers that a package promotion's snapshot makes
 * available, headed by a "Show on Portal" row. createControls must run first, because it builds
 * the viewer, the toolbar actions and the context menu. updateAvailability then loads an
 * AvailableInstallersDescription into currentAID, and the content provider reads its rows from
 * that field rather than from the viewer input. Each selection change re-evaluates two actions,
 * copying a snapshot download URL to the clipboard or opening the portal in a browser.
 * Double-click and the context menu run whichever of them is enabled.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlResponse;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PromotionSnapshotAvailabilityVisualization {

	/**
	 * Supplies the configuration strings and images, the branding and the form toolkit used
	 * throughout.
	 */
	private final IAdminDashboard dashboard;
	private TransTableViewer viewer;
	private CopyToClipboardAction copyToClipboardAction;
	private TransGroup group;
	/**
	 * Shared by the content provider and both actions, and replaced by each successful load in
	 * updateAvailability.
	 */
	private AvailableInstallersDescription currentAID;
	private OpenOnPortalAction openOnPortalAction;
	/**
	 * Overwritten on every updateAvailability call, even when the new value is null.
	 */
	private DeliveryPackage deliveryPackage;
	private MenuItem openItem;
	private MenuItem copyItem;

	public PromotionSnapshotAvailabilityVisualization(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * Toolbar and menu action that copies the download URL of the selected installer row.
	 */
	private class CopyToClipboardAction implements ITransAction {

		/**
		 * True when the last enablement check flipped the state, telling the selection listener to
		 * repaint the group's toolbar.
		 */
		private boolean paint = true;
		private boolean enabled = false;
		/**
		 * Owned by this action: recreated on each run and disposed by the table's dispose listener
		 * in createControls.
		 */
		private Clipboard cb;

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard
					.getConfiguration().get(
							PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_IMAGE16));
		}

		@Override
		public String getText() {
			return dashboard.getConfiguration().get(
					PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_TEXT);
		}

		@Override
		public void run(int x, int y) {
			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();
			// An empty selection or the ShowOnPortal row does nothing here.
			if (selection.getFirstElement() instanceof PackagePromotionArtifact) {
				PackagePromotionArtifact artifact = (PackagePromotionArtifact) selection
						.getFirstElement();

				// Disposes the previous clipboard before creating another, so only one native
				// clipboard is held at a time.
				if (cb != null)
					cb.dispose();
				cb = new Clipboard(viewer.getControl().getDisplay());

				String baseURL = DeliveryURLService.getInstance().getURLTo(
						WSType.PORTALEND, "dl/snapshot");
				// For id "abc", version "1.0" and file "win/setup.exe" this gives base +
				// "/abc/1.0/win/setup.exe", with the full file name including its folder.
				String url = baseURL + "/" + currentAID.getId() + "/"
						+ currentAID.getVersion() + "/"
						+ artifact.getFileName();
				if (url.startsWith("http:/") && !url.startsWith("http://")) {
					url = "http://" + url.substring("http:/".length());
				}
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new Object[] { url },
						new Transfer[] { textTransfer });

				// Confirms the copy with a branded information dialog over the table's shell.
				TransMessageDialog
						.openInformation(
								new TransDialogBrandingProvider(
										dashboard.getBranding(), dashboard),
								viewer.getTable().getShell(),
								dashboard
										.getConfiguration()
										.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_TITLE),
								dashboard
										.getConfiguration()
										.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_MESSAGE));
			}
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		public void checkEnablement() {
			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();

			boolean oldState = enabled;
			// Enabled for any non-empty selection whose first element is not the ShowOnPortal
			// marker.
			enabled = !selection.isEmpty()
					&& !(selection.getFirstElement() instanceof ShowOnPortal);
			// XOR is true only on a change: false to true gives true, true to true gives false.
			paint = oldState ^ enabled;
		}

		public boolean shouldPaint() {
			return paint;
		}

	}

	/**
	 * Menu-only action that opens the portal page for the current snapshot, or else for the
	 * package.
	 */
	private class OpenOnPortalAction implements ITransAction {

		private boolean enabled;

		public Image getImage() {
			return null;
		}

		@Override
		public String getText() {
			return "Open on Portal";
		}

		@Override
		public void run(int x, int y) {
			// Raw set whose elements are cast to PackageSnapshot below.
			SortedSet snapshots = AdminConsoleRoot.getRoot().getSnapshotsFor(
					deliveryPackage);
			try {
				for (Iterator iterator = snapshots.iterator(); iterator
						.hasNext();) {
					PackageSnapshot snapshot = (PackageSnapshot) iterator
							.next();
					// A snapshot matching the loaded description's version opens its
					// /s/id/version/ page, and the method stops there.
					if (snapshot.getVersion().equals(
							currentAID.getVersion())) {
						String snapshotURL = DeliveryURLService.getInstance()
								.getURLTo(
										WSType.PORTALEND,
										"/s/" + currentAID.getId() + "/"
												+ currentAID.getVersion() + "/");
						URL url = new URL(snapshotURL);
						BrowserServices.openURL(url);
						return;
					}
				}
				// With no matching snapshot, the server is asked for the package's portal URL; a
				// DeliveryException is logged as a warning and leaves url null.
				String url = null;
				try {
					PackagePortalUrlRequest portalUrlRequest = new PackagePortalUrlRequest();
					portalUrlRequest.setPackageId(deliveryPackage.getId());
					PackagePortalUrlResponse portalUrlResponse = DeliveryWebServiceClient
							.getInstance()
							.invoke(portalUrlRequest);
					url = portalUrlResponse.getUrl();
				} catch (DeliveryException e) {
					InstallLog.io().log(Level.WARNING,
							"Unable to retrieve package portal url from the server",
							e);
				}
				// Without a server URL, the path is built as /p/id/ followed by the cleaned title.
				if (url == null) {
					URL portalUrl = new URL(DeliveryURLService.getInstance()
							.getURLTo(
									WSType.PORTALEND,
									"/p/" + deliveryPackage.getId() + "/"
											+ cleanTitle(deliveryPackage)));
					BrowserServices.openURL(portalUrl);
					return;
				} else {
					// A server-supplied URL is passed as a path to resolve against the portal end.
					URL portalUrl = new URL(DeliveryURLService.getInstance()
							.getURLTo(WSType.PORTALEND, url));
					BrowserServices.openURL(portalUrl);
				}

			} catch (Exception e) {
				// Any exception from building a URL or opening the browser is reported here
				// instead of reaching the SWT event loop.
				DeliveryErrorService.getDefault().handle(
						IStatus.ERROR,
						0,
						"Could not open a browser to the portal",
						e,
						com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService.ErrorKind.ADMIN);
			}
		}

		/**
		 * Builds the trailing path segment: a null package gives "", "My App" gives "My+App/"
		 * because URLEncoder turns spaces into "+", and a title with any character at or above
		 * 0xA0, such as "é", gives "package/".
		 */
		private String cleanTitle(DeliveryPackage dp) {
			if (dp == null)
				return "";
			String title = dp.getBranding().getTitle();
			boolean hasNonASCII = false;
			for (char c : title.toCharArray()) {
				// The mask yields the char's unsigned value, 0 to 65535.
				int v = c & 0xFFFF;
				if (v >= 0xA0) { // not 0 - 159
					hasNonASCII = true;
					break;
				}
			}
			if (!hasNonASCII) {
				try {
					String result = URLEncoder.encode(title, "UTF-8");
					return result + "/";
				} catch (UnsupportedEncodingException e) {
					return "package/";
				}
			} else {
				return "package/";
			}
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Tracks no paint flag, as this action only backs a menu item and is not on the toolbar.
		 */
		public void checkEnablement() {
			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();
			// Enabled only while the ShowOnPortal row is selected.
			enabled = selection != null
					&& selection.getFirstElement() instanceof ShowOnPortal;
		}

	}

	/**
	 * Must be called before updateAvailability or any selection, since it creates the viewer, both
	 * actions and the menu items those use.
	 */
	public void createControls(TransGroup group) {
		this.group = group;

		copyToClipboardAction = new CopyToClipboardAction();
		// The toolbar order is copy, separator, then help, all added before the viewer is created.
		this.group.addAction(copyToClipboardAction);
		this.group.addAction(new TransSeparator());
		this.group.addAction(new DeliveryHelpAction(this.dashboard,
				AdminHelpLink.package_snapshot_availability));

		viewer = new AvailabilityVisualization(dashboard.getBranding())
				.createViewer(this.group);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getControl().setLayoutData(data);
		// Frees the last clipboard that the copy action created when the table goes away.
		viewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (copyToClipboardAction.cb != null)
					copyToClipboardAction.cb.dispose();
			}
		});
		viewer.setContentProvider(new AvailabilityContentProvider());
		viewer.addOpenListener(new AvailabilityOpenListener());
		viewer.addSelectionChangedListener(new AvailabilitySelectionListener());

		// Menu items start enabled until the first selection change, but
		// MenuActionSelectionListener still checks isEnabled before running.
		Menu menu = new Menu(viewer.getTable());
		viewer.getTable().setMenu(menu);

		openOnPortalAction = new OpenOnPortalAction();
		openItem = new MenuItem(menu, SWT.NONE);
		openItem.addSelectionListener(new MenuActionSelectionListener(
				openOnPortalAction));
		openItem.setText(openOnPortalAction.getText());

		copyItem = new MenuItem(menu, SWT.NONE);
		copyItem.addSelectionListener(new MenuActionSelectionListener(
				copyToClipboardAction));
		copyItem.setText(copyToClipboardAction.getText());
		copyItem.setImage(copyToClipboardAction.getImage());
	}

	/**
	 * Marker type whose instance forms the first table row.
	 */
	private class ShowOnPortal {

	}

	/**
	 * Ignores the viewer input; the rows come solely from currentAID.
	 */
	private class AvailabilityContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// With no description loaded, the table shows no rows at all, not even the portal row.
			if (currentAID != null) {
				List result = new ArrayList();
				result.add(new ShowOnPortal());
				for (Iterator it = currentAID.getInstallers().iterator(); it.hasNext();) {
					PackagePromotionArtifact artifact = (PackagePromotionArtifact)it.next();
					// Types [online, null, offline] give the rows ShowOnPortal, online, offline; a
					// null type or any other type is left out.
					if (artifact.getType() == null)
						continue;
					switch (artifact.getType()) {
					case ONLINE_INSTALLER:
					case OFFLINE_INSTALLER:
						result.add(artifact);
						break;
					}
				}
				return result.toArray();
			}
			return new Object[0];
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
	}
	
	/**
	 * Double-click prefers opening the portal when that row is selected and falls back to copying
	 * an installer URL.
	 */
	private class AvailabilityOpenListener implements IOpenListener {

		public AvailabilityOpenListener() {
		}

		@Override
		public void open(OpenEvent event) {
			if (openOnPortalAction.isEnabled()) {
				openOnPortalAction.run(-1, -1);
			} else {
				if (copyToClipboardAction.isEnabled()) {
					copyToClipboardAction.run(-1, -1);
				}
			}
		}
		
	}

	/**
	 * Keeps both actions and their menu items in step with the selection.
	 */
	private class AvailabilitySelectionListener implements ISelectionChangedListener {

		public AvailabilitySelectionListener() {
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if (copyToClipboardAction != null) {
				copyToClipboardAction.checkEnablement();
				// The group is repainted only when the copy action's enabled state actually
				// changed.
				if (copyToClipboardAction.shouldPaint()) {
					group.redraw();
				}
				copyItem.setEnabled(copyToClipboardAction.isEnabled());
			}
			if (openOnPortalAction != null) {
				openOnPortalAction.checkEnablement();
				openItem.setEnabled(openOnPortalAction.isEnabled());
			}
		}
		
	}

	/**
	 * Renders each row with a title, a subtitle and a 32-pixel image.
	 */
	private class AvailabilityVisualization extends
			TitledItemTransTableVisualization<Object> {

		private Font titleFont;

		protected AvailabilityVisualization(ITransBrandingProvider brandingProvider) {
			super("snapshotavailability", brandingProvider, ImageSize.SIZE_32x32.getX());
		}

		@Override
		protected String getTitle(Object element) {
			// Built from the type label, the OS label, " - " and the size text.
			String title = "";
			if (element instanceof PackagePromotionArtifact) {
				PackagePromotionArtifact artifact = (PackagePromotionArtifact) element;
				if (artifact.getType() != null) {
					switch (artifact.getType()) {
					case OFFLINE_INSTALLER:
						title += dashboard
								.getConfiguration()
								.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_OFFLINE_TITLE);
						break;
					case ONLINE_INSTALLER:
						title += dashboard
								.getConfiguration()
								.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_ONLINE_TITLE);

						break;
					}
				} else {
					title += dashboard
							.getConfiguration()
							.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_UNKNOWN_TITLE);
				}
				// An OS string other than win32, linux or macosx adds nothing to the title.
				if (artifact.getOS() != null) {
					String os = artifact.getOS();
					if (os.equals(Platform.OS_WIN32)) {
						title += dashboard
								.getConfiguration()
								.get(AdminConsoleKeys.COMMON_OS_WINDOWS_NAME);
					} else if (os.equals(Platform.OS_LINUX)) {
						title += dashboard
								.getConfiguration()
								.get(AdminConsoleKeys.COMMON_OS_LINUX_NAME);
					} else if (os.equals(Platform.OS_MACOSX)) {
						title += dashboard.getConfiguration().get(
								AdminConsoleKeys.COMMON_OS_MAC_NAME);
					}
				} else {
					title += dashboard
							.getConfiguration()
							.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_UNKNOWN_OS);
				}
				// Dividing by 1024 * 1024.0 forces floating point: 1,572,864 bytes gives 1.5,
				// which the configured DecimalFormat pattern formats before it goes into the
				// configured message text.
				double size = artifact.getFileSize() / (1024 * 1024.0);
				NumberFormat format = new DecimalFormat(dashboard
						.getConfiguration().get(
								PackageDetailsKeys.PROMOTE_AVAILABILITY_SIZE_FORMAT));
				title += " - ";
				title += MessageFormat.format(dashboard.getConfiguration()
						.get(PackageDetailsKeys.PROMOTE_AVAILABILITY_SIZE_TEXT),
						format.format(size));
			} else if (element instanceof ShowOnPortal) {
				title = "Show on Portal";
			} else {
				// Other element kinds get no title.
				return null;
			}
			return title;
		}

		@Override
		protected String getSubtitle(Object element) {
			if (element instanceof PackagePromotionArtifact) {
				PackagePromotionArtifact artifact = (PackagePromotionArtifact) element;
				String fileName = artifact.getFileName();
				// Strips only the first folder: "win32/setup.exe" gives "setup.exe", "a/b/c.exe"
				// gives "b/c.exe", and "dir/" gives "".
				int idx = fileName.indexOf("/");
				if (idx != -1 && idx != fileName.length()) {
					fileName = fileName.substring(idx + 1);
				}
				return fileName;
			} else  if (element instanceof ShowOnPortal) {
				return "Double click to open end-user landing page on portal";				
			}
			return null;
		}

		@Override
		protected Image getImage(Object element) {
			if (element instanceof ShowOnPortal) {
				return Activator.getImage(
						ImageSize.SIZE_32x32,
						dashboard
								.getConfiguration()
								.get(PackageDetailsKeys.TIMELINE_AVAILABILITY_SHOW_ON_PORTAL_IMAGE));
			} else 	if (element instanceof PackagePromotionArtifact) {
				PackagePromotionArtifact artifact = (PackagePromotionArtifact) element;
				// Rows reaching this switch come from the content provider, which leaves out
				// artifacts with a null type.
				switch (artifact.getType()) {
				case OFFLINE_INSTALLER:
					return Activator.getImage(
							ImageSize.SIZE_32x32,
							dashboard
									.getConfiguration()
									.get(AccessPoliciesKeys.AVAILABLE_OFFLINE_IMAGE));
				case ONLINE_INSTALLER:
					return Activator.getImage(
							ImageSize.SIZE_32x32,
							dashboard
									.getConfiguration()
									.get(AccessPoliciesKeys.AVAILABLE_ONLINE_IMAGE));
				}
			}
			
			return null;
		}

		@Override
		protected Font getTitleFont(Object element) {
			// Created on first use and cached, so every row shares one bold font.
			if (titleFont == null) {

				titleFont = dashboard.getToolkit().createManagedFont(
						viewer.getTable(), SWT.NONE, SWT.BOLD);
			}

			return titleFont;
		}

	}
	
	/**
	 * Bridges a menu item to an action, running it only while it is enabled, with -1, -1 as the
	 * position.
	 */
	private class MenuActionSelectionListener extends SelectionAdapter {
		
		private final ITransAction action;

		public MenuActionSelectionListener(ITransAction action) {
			this.action = action;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (action.isEnabled()) {
				action.run(-1, -1);
			}
		}
	}


	/**
	 * Prefers snapshot-installers-description.xml in the promotion's content and falls back to the
	 * parent folder's available-installers-description.xml. The redraw uses the group passed in,
	 * not the field.
	 */
	public void updateAvailability(PackagePromotion promotion,
			DeliveryPackage deliveryPackage, TransGroup group) {
		this.deliveryPackage = deliveryPackage;
		// deliveryPackage is stored before this check, so a null package still replaces the
		// previous one.
		if (this.deliveryPackage == null || promotion == null) {
			setViewerEmpty();
			return;
		}
		File snapshotFile = promotion.getContentProvider().getFileFor("snapshot-installers-description.xml");
		if (snapshotFile == null) {
			snapshotFile = promotion.getContentProvider().getFileFor("../available-installers-description.xml");
		}
		if (snapshotFile == null || !snapshotFile.exists()) {
			setViewerEmpty();
			return;
		}
		// Cleared first so that a failed unmarshal leaves null rather than the previous
		// description.
		currentAID = null;
		try {
			currentAID = DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, snapshotFile, false);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Could not retrieve snapshot availability file", e);
		}
		if (currentAID == null) {
			setViewerEmpty();
			return;
		}
		// A fresh input object makes the viewer refresh and ask the content provider again; the
		// object's value is never read.
		viewer.setInput(new Object());
		group.redraw();
	}
	
	/**
	 * A null input empties the table, and the group stored by createControls is redrawn.
	 */
	private void setViewerEmpty() {
		viewer.setInput(null);
		group.redraw();
	}


}
