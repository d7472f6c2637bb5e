/*
 * Shows a search box above a stacked area that holds one of three views: a message, a busy
 * indicator, or a table of users returned by the delivery web service. Typing schedules a
 * background search job one second later, while Enter or doSearch schedules it at once. The job
 * calls the service off the UI thread and passes its outcome back through Runnables posted with
 * asyncExec, which swap the StackLayout's top control. The job remembers the last query and
 * whether it found anyone, so a repeated query (ignoring case) reuses the shown outcome unless
 * forced. An optional admins viewer decides which users get the system-admin icon.
 */
package com.privavik.pulse.tools.delivery.admin.pages.users;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSearchText;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersResponse;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.DeliveryUsersVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class UserSearchVisualization extends TransComposite {
	private TransSearchText searchText;
	/**
	 * One job instance is reused for every search, so cancel-then-schedule leaves at most one
	 * pending run; its fields are written on the UI thread just before scheduling and read on the
	 * job thread.
	 */
	private SearchJob searchJob;
	private TransTableViewer usersViewer;
	/**
	 * Top control is always one of loadingComposite, messageComposite or tableComposite; each
	 * switch is followed by contentsComposite.layout(true, true) so the change becomes visible.
	 */
	private StackLayout stackLayout;
	private TransComposite loadingComposite;
	private TransComposite messageComposite;
	private TransComposite tableComposite;
	private TransComposite contentsComposite;
	private TransLabel messageLabel;
	private TransWorkIndicator loadingIndicator;
	/**
	 * May be null; its input is read as ResolvedUser[] to tell which users are system
	 * administrators.
	 */
	private TransTableViewer adminsViewer;
	/**
	 * Applies SWT.BORDER to both the message composite and the users table, through
	 * UsersViewer.getStyleBits.
	 */
	private final boolean showBorder;

	public UserSearchVisualization(String id, ITransBrandingProvider branding, final IAdminDashboard dashboard,
			Composite parent, ITransBackgroundContributor backgroundContributor, TransTableViewer adminsViewer, boolean showBorder) {
		super(id, branding, parent);
		
		this.adminsViewer = adminsViewer;
		this.showBorder = showBorder;
		
		GridLayout viewerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(1, false));
		viewerLayout.verticalSpacing = 5;
		setLayout(viewerLayout);
		
		searchText = new TransSearchText("searchtext", branding, this, "Enter search text"); //$NON-NLS-1$ //$NON-NLS-2$
		GridData searchData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		searchText.setLayoutData(searchData);
		
		// Created before the listeners below are attached, because both of them reschedule this
		// job.
		searchJob = new SearchJob();
		searchText.addModifyListener(new SearchModifyListener());
		searchText.addKeyListener(new SearchKeyAdapter());
		
		contentsComposite = new TransComposite("contentscomposite", branding, this); //$NON-NLS-1$
		contentsComposite.setBackgroundContributor(backgroundContributor);
		contentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		stackLayout = new StackLayout();
		contentsComposite.setLayout(stackLayout);
		
		tableComposite = new TransComposite("tablecomposite", branding, contentsComposite); //$NON-NLS-1$
		tableComposite.setBackgroundContributor(backgroundContributor);
		GridLayout tableLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(1, false));
		tableComposite.setLayout(tableLayout);
		
		// The table lives inside tableComposite; ArrayContentProvider lets setInput take the
		// ResolvedUser[] returned by a search directly.
		usersViewer = new UsersViewer(id + ".usersvisualization", dashboard, DeliveryUsersVisualization.UsersMode.USERS).createViewer(tableComposite); //$NON-NLS-1$
		GridData usersData = new GridData(SWT.FILL, SWT.FILL, true, true);
		usersViewer.getTable().setLayoutData(usersData);
		usersViewer.getTable().setBackgroundContributor(backgroundContributor);
		usersViewer.setContentProvider(new ArrayContentProvider());
		
		loadingComposite = new TransComposite("loadingcomposite", branding, contentsComposite); //$NON-NLS-1$
		loadingComposite.setBackgroundContributor(backgroundContributor);
		loadingComposite.setLayout(new GridLayout(1, true));
		
		loadingIndicator = new TransWorkIndicator(dashboard.getBranding(), loadingComposite, 40, 40, 3);
		loadingIndicator.setBackgroundContributor(backgroundContributor);
		loadingIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		// The indicator stays idle until a search starts; every view switch away from loading
		// stops it again.
		loadingIndicator.setWorking(false);
		
		int style = showBorder ? SWT.BORDER : SWT.NONE;
		messageComposite = new TransComposite("messagecomposite", branding, contentsComposite, style); //$NON-NLS-1$
		messageComposite.setBackgroundContributor(backgroundContributor);
		messageComposite.setLayout(new GridLayout(1, false));
		
		messageLabel = new TransLabel(branding, messageComposite);
		messageLabel.setBackgroundContributor(backgroundContributor);
		GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		messageLabel.setLayoutData(labelData);
		messageLabel.setText("Search for users"); //$NON-NLS-1$
		messageLabel.setFont(dashboard.getToolkit().createManagedFont(messageLabel, 0, SWT.BOLD));
		
		// Until the first search the prompt message is shown, not an empty table.
		stackLayout.topControl = messageComposite;
	}
	
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		usersViewer.addSelectionChangedListener(listener);
	}
	
	public TransTableViewer getTableViewer() {
		return usersViewer;
	}

	public ISelection getSelection() {
		return usersViewer.getSelection();
	}
	
	public void setSelection(ISelection selection) {
		usersViewer.setSelection(selection);
	}
	
	/**
	 * The name is compared exactly against user names in later search results, and a match is
	 * selected; it is not cleared afterwards, so it keeps applying to later searches.
	 */
	public void setAutoSelect(String name) {
		searchJob.autoSelect = name;
	}
	
	public void setSearchText(String text) {
		searchText.setText(text);
	}

	public void doSearch() {
		doSearch(false);
	}
	
	/**
	 * Runs the current text with no delay; true skips the repeat-query shortcut in SearchJob.run
	 * so the service is called again even for unchanged text. Unlike the key and modify listeners,
	 * this does not switch to the loading view itself.
	 */
	public void doSearch(boolean forseSearch) {
		if (searchJob != null) {
			searchJob.toSearch = searchText.getText();
			searchJob.forseSearch = forseSearch;
			searchJob.cancel();
			searchJob.schedule();
		}
	}
	
	/**
	 * The prompt view is posted with asyncExec, so it runs on the UI thread after the events
	 * already queued.
	 */
	public void reset() {
		searchText.setText(""); //$NON-NLS-1$
		usersViewer.getTable().getDisplay().asyncExec(new ShowMessageRunnable("Search for users")); //$NON-NLS-1$
	}

	private class UsersViewer extends DeliveryUsersVisualization {
		private final IAdminDashboard dashboard;

		public UsersViewer(String id, IAdminDashboard dashboard, UsersMode usersMode) {
			super(id, dashboard, usersMode);
			this.dashboard = dashboard;
		}

		/**
		 * Only the ID column gets an icon, chosen in order: system admin (from the admins viewer),
		 * admin of any group according to AdminConsoleRoot, otherwise a plain user; each image key
		 * comes from the dashboard configuration.
		 */
		protected Image getImage(ResolvedUser user, AdministratorsColumn column) {
			Image image = null;
			if (column != AdministratorsColumn.ID)
				return null;
			
			if (isAdmin(user))
				image = Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(
						SystemKeys.SYSTEM_ADMIN_IMAGE));
			else if (AdminConsoleRoot.getRoot().isAdminOfAnyGroup(user.getUser().getId()))
				image = Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(
						SystemKeys.GROUP_ADMIN_IMAGE));
			else
				image = Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(
						SystemKeys.USER_IMAGE));
			return image;
		}

		protected int getStyleBits() {
			if (showBorder)
				return SWT.BORDER;
			else
				return super.getStyleBits();
		}
		/**
		 * Finds the user in the admins viewer's input by equals and returns that entry's
		 * system-admin flag; false when there is no viewer, no input, or no match.
		 */
		private boolean isAdmin(ResolvedUser user) {
			if (adminsViewer == null)
				return false;
			ResolvedUser admins[] = (ResolvedUser[]) adminsViewer.getInput();
			if (admins == null)
				return false;
			for (ResolvedUser u : admins) {
				if (u.equals(user))
					return u.isSystemAdmin();
			}
			return false;
		}
	}

	/**
	 * Shows a composite without touching the table's contents, which the repeat-query path uses to
	 * show the previous results again; the indicator is stopped unless the target is the loading
	 * view itself.
	 */
	private final class ChangeTopControlRunnable implements Runnable {
		private final Composite toShow;

		private ChangeTopControlRunnable(Composite toShow) {
			this.toShow = toShow;
		}

		public void run() {
			if (toShow != loadingComposite) {
				loadingIndicator.setWorking(false);
			}
			
			stackLayout.topControl = toShow;
			contentsComposite.layout(true, true);
		}
	}

	/**
	 * Posted by SearchJob.autoSelect after the table update, so the user is selected once the new
	 * input is in place.
	 */
	private final class AutoSelectRunnable implements Runnable {
		private final ResolvedUser toSelect;

		private AutoSelectRunnable(ResolvedUser toSelect) {
			this.toSelect = toSelect;
		}

		public void run() {
			usersViewer.setSelection(new StructuredSelection(toSelect));
		}
	}

	private final class UpdateUsersTableRunnable implements Runnable {
		private final ResolvedUser[] result;

		private UpdateUsersTableRunnable(ResolvedUser[] result) {
			this.result = result;
		}

		/**
		 * The current selection is read before setInput and reapplied afterwards, so a user who is
		 * still in the new results stays selected.
		 */
		public void run() {
			ISelection selection = usersViewer.getSelection();
			usersViewer.setInput(result);
			if (!selection.isEmpty())
				usersViewer.setSelection(selection);
			loadingIndicator.setWorking(false);
			stackLayout.topControl = tableComposite;
			contentsComposite.layout(true, true);
		}
	}

	private final class ShowMessageRunnable implements Runnable {
		private final String message;

		public ShowMessageRunnable(String message) {
			this.message = message;
		}

		/**
		 * Besides showing the text, any table selection is cleared while the table is hidden
		 * behind the message.
		 */
		public void run() {
			messageLabel.setText(message);
			stackLayout.topControl = messageComposite;
			loadingIndicator.setWorking(false);
			if (!usersViewer.getSelection().isEmpty()) {
				usersViewer.setSelection(new StructuredSelection());
			}
			contentsComposite.layout(true, true);
		}
	}

	private final class SearchKeyAdapter extends KeyAdapter {
		/**
		 * Either '\n' or '\r' counts as Enter; the search is scheduled with no delay and the
		 * loading view is shown at once, while forseSearch keeps its current value.
		 */
		public void keyReleased(KeyEvent event) {
			if (event.character == '\n' || event.character == '\r') {
				searchJob.cancel();
				searchJob.toSearch = searchText.getText();
				searchJob.schedule();
				loadingIndicator.setWorking(true);
				stackLayout.topControl = loadingComposite;
				contentsComposite.layout(true, true);
			}
		}
	}

	private final class SearchModifyListener implements ModifyListener {
		/**
		 * Each change drops the pending run and schedules a new one 1000 ms later, so typing
		 * "anna" quickly leads to one query for "anna" once typing pauses for a second.
		 */
		public void modifyText(ModifyEvent e) {
			searchJob.cancel();
			searchJob.toSearch = searchText.getText();
			searchJob.schedule(1000);
			loadingIndicator.setWorking(true);
			stackLayout.topControl = loadingComposite;
			contentsComposite.layout(true, true);
		}
	}

	private final class SearchJob extends Job {
		String toSearch = ""; //$NON-NLS-1$
		boolean forseSearch = false;
		String autoSelect;
		/**
		 * lastText is null until the first real query, and equalsIgnoreCase(null) is false, so the
		 * first search always calls the service.
		 */
		private String lastText = null;
		private boolean hasResults = false;

		private SearchJob() {
			super("applyDeliveryUserFilter"); //$NON-NLS-1$
		}

		protected IStatus run(IProgressMonitor monitor) {
			// Leaves the views untouched once the table has been disposed, since asyncExec on its
			// display is no longer needed.
			if (usersViewer.getTable().isDisposed())
				return Status.OK_STATUS;
			// Text that is blank after trimming, such as "   ", shows the prompt without calling
			// the service and leaves lastText unchanged.
			if (toSearch.trim().equals("")) { //$NON-NLS-1$
				usersViewer.getTable().getDisplay().asyncExec(new ShowMessageRunnable("Search for users")); //$NON-NLS-1$
				return Status.OK_STATUS;
			} else if (toSearch.equalsIgnoreCase(lastText) && !forseSearch) {
				if (hasResults) {
					usersViewer.getTable().getDisplay().asyncExec(
							new ChangeTopControlRunnable(tableComposite));
				} else {
					usersViewer.getTable().getDisplay().asyncExec(
							new ShowMessageRunnable("No results found")); //$NON-NLS-1$
				}
				forseSearch = false;
				return Status.OK_STATUS;
			} else
				lastText = toSearch;

			// searchUsers returns an empty array instead of null on every failure path, so length
			// 0 covers both "nothing found" and "service failed".
			ResolvedUser[] result = searchUsers(toSearch);
			if (result.length == 0) {
				hasResults = false;
				usersViewer.getTable().getDisplay().asyncExec(
						new ShowMessageRunnable("No results found")); //$NON-NLS-1$
			} else {
				hasResults = true;
				usersViewer.getTable().getDisplay().asyncExec(
						new UpdateUsersTableRunnable(result));
			}
			// Runs after the table update has been queued; an empty result selects nothing.
			autoSelect(result);
			return Status.OK_STATUS;
		}

		/**
		 * If several users share the name, the last match wins; the selection is posted to
		 * Display.getDefault() instead of the table's display.
		 */
		private void autoSelect(ResolvedUser[] result) {
			if (searchJob.autoSelect != null) {
				ResolvedUser toSelect = null;
				for (ResolvedUser user : result)
					if (user.getUser().getName().equals(searchJob.autoSelect)) {
						toSelect = user;
					}
				if (toSelect != null)
					Display.getDefault().asyncExec(new AutoSelectRunnable(toSelect));
			}
		}
	}

	/**
	 * Blocking service call made on the job thread; DeliveryException, a null response and a null
	 * user set are each turned into an empty array, the first two also logged as SEVERE, and
	 * otherwise the array keeps the SortedSet's iteration order.
	 */
	private ResolvedUser[] searchUsers(String filter) {
		SearchForUsersRequest req = new SearchForUsersRequest();
		req.setQuery(filter);
		SearchForUsersResponse response = null;
		try {
			response = (SearchForUsersResponse) DeliveryWebServiceClient
					.getInstance().invoke((DeliveryWebServiceRequest) req);
		} catch (DeliveryException e) {
			DeliveryLog.io().log(Level.SEVERE,
					"Unable to retrieve System Users", e); //$NON-NLS-1$
			return new ResolvedUser[0];
		}
		if (response == null) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to retrieve Users"); //$NON-NLS-1$
			return new ResolvedUser[0];
		}

		SortedSet users = response.getUsers();
		if (users == null)
			return new ResolvedUser[0];
		return (ResolvedUser[]) users.toArray(new ResolvedUser[users.size()]);
	}
}
