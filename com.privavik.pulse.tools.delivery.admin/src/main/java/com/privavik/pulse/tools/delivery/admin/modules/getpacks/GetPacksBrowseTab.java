/*
 * Builds a "Browse" tab that lists one composite per software pack installer in a vertically
 * scrolling area, with a filter text box and a "Show all versions" checkbox. The constructor only
 * adds the tab item; createContents must be called afterwards to build the widgets and attach them
 * to the tab. All filtering goes through a single PackagesFilterJob, which the listeners cancel
 * and reschedule, and which hands the widget changes to the display thread. As a status listener,
 * the tab updates the button of the matching installer composite when an install is queued,
 * finishes or fails.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransSearchText;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import java.util.Collection;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GetPacksBrowseTab implements IGetPacksStatusChangedListener {

	private TransComposite mainComposite;
	private CTabItem popularTab;
	private PageToolkit toolkit;
	private CTabFolder parent;
	private TransSearchText nameFilterText;
	private TransCheckbox showAllCheckbox;
	/**
	 * A single job instance is reused: each trigger cancels any pending run before scheduling it
	 * again.
	 */
	private PackagesFilterJob packagesFilterJob;
	private ScrolledComposite scrolledComposite;
	/**
	 * Holds the installer composites; applyFilter and stateChanged both find the installers by
	 * walking its children.
	 */
	private Composite installersComposite;
	private IShellBrandingContext branding;
	/**
	 * Used in createContents to build a Color that is disposed together with installersComposite.
	 */
	private RGB backgroundColor;
	private IScopedContextProvider provider;
	
	/**
	 * Creates the Browse tab item; its contents are built by createContents().
	 */
	public GetPacksBrowseTab(CTabFolder parent, IShellBrandingContext branding, PageToolkit toolkit, RGB backgroundColor, IScopedContextProvider provider) {
		this.parent = parent;
		this.toolkit = toolkit;
		this.branding = branding;
		this.backgroundColor = backgroundColor;
		this.provider = provider;
		// The tab item exists from construction, but it has no control until createContents calls
		// setControl.
		popularTab = new CTabItem(parent, SWT.NONE);
		popularTab.setText("Browse");
	}
	
	public void createContents() {
		// The composite's parent is the tab folder itself, which SWT requires before it can become
		// a CTabItem's control.
		mainComposite = new TransComposite("browsecomposite", toolkit.getBranding(), parent);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainComposite.setLayoutData(gd_composite_1);
		GridLayout groupLayout = GridLayoutUtil.toGroupLayout(new GridLayout());
		mainComposite.setLayout(groupLayout);
		
		nameFilterText = new TransSearchText("installerfilter", toolkit.getBranding(), mainComposite, "Type to filter");
		GridData gd_nameFilterText = new GridData(SWT.FILL, SWT.FILL, true, false);
		nameFilterText.setLayoutData(gd_nameFilterText);
		
		
		// The area scrolls vertically only; setExpandHorizontal below makes the content follow the
		// viewport's width.
		scrolledComposite = new ScrolledComposite(mainComposite, SWT.V_SCROLL);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		
		installersComposite = new Composite(scrolledComposite, SWT.NONE);
		// A Color built from an RGB is an operating-system resource, so the dispose listener frees
		// it when the composite goes away.
		final Color installersBackground = new Color(installersComposite.getShell().getDisplay(),backgroundColor);
		installersComposite.setBackground(installersBackground);
		installersComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				installersBackground.dispose();
			}
		});
		scrolledComposite.setContent(installersComposite);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addControlListener(new GetPacksScrolledCompositeControlListener(scrolledComposite, installersComposite));

		GridLayout installersCompositeLayout = new GridLayout();
		installersComposite.setLayout(installersCompositeLayout);
		
		Collection<SoftwarePackInstaller> installers = GetPacksController.getInstance().getAllInstallers();
		for (SoftwarePackInstaller installer : installers) {
			TreeSet<SoftwarePackInstaller> requirements = new TreeSet<SoftwarePackInstaller>(
					new PackInstallerDependencyComparator());
			// If gathering an installer's requirements does not return OK, the installer gets no
			// composite, so it is never shown, filtered or updated.
			IStatus status = GetPacksController.getInstance().populateRequirements(installer, requirements);
			if(!status.isOK()) {
				continue;
			}
			// Each composite is a child of installersComposite, and its name is made unique by the
			// installer id.
			GetPacksInstallerComposite installerComp = new GetPacksInstallerComposite(branding, toolkit, "getpacksbrowsecomopsite-" + installer.getId(), installersComposite, installer, provider, ImageSize.SIZE_48x48);
			// Inactive installers start hidden, which matches the filter's result when the text is
			// empty and the checkbox is unchecked.
			hideNonActive(installerComp);
		}
		
		// The minimum size is computed for the current client width, so the vertical scrollbar
		// covers the full height of the visible children.
		Rectangle compositeArea = scrolledComposite.getClientArea();
		scrolledComposite.setMinSize(installersComposite.computeSize(compositeArea.width,
				SWT.DEFAULT));
		scrolledComposite.layout(true, true);

		showAllCheckbox = new TransCheckbox("showAllCheckbox", toolkit.getBranding(), mainComposite);
		GridData gd_showAllCheckbox = new GridData(SWT.TOP, SWT.FILL, true, false);
		showAllCheckbox.setLayoutData(gd_showAllCheckbox);
		showAllCheckbox.setText("Show all versions");
		
		// The job is created before the listeners are attached, so no listener can run while
		// packagesFilterJob is still null.
		packagesFilterJob = new PackagesFilterJob();
			
		nameFilterText.addModifyListener(new FilterModifyListener());
		nameFilterText.addKeyListener(new FilteryKeyAdapter());
		showAllCheckbox.addSelectionListener(new FilterCheckAllListener());
		popularTab.setControl(mainComposite);

	}

	/**
	 * Only inactive installers are changed: setting exclude frees their layout space, and hiding
	 * them makes them invisible. The layout data is cast to GridData, so each composite must carry
	 * GridData.
	 */
	private void hideNonActive(GetPacksInstallerComposite composite) {
		SoftwarePackInstaller installer = composite.getInstaller();
		if(!installer.isActive()){
			GridData layoutData = (GridData) composite.getLayoutData();
			layoutData.exclude = !installer.isActive();
			composite.setVisible(!layoutData.exclude);
		}
	}
	
	/**
	 * Every composite whose installer equals the given one, by equals, receives the state string
	 * and the enable flag.
	 */
	private void stateChanged(SoftwarePackInstaller installer, String state, boolean enable) {
		for (Control child : installersComposite.getChildren()) {
			if(child instanceof GetPacksInstallerComposite) {
				GetPacksInstallerComposite gpic = (GetPacksInstallerComposite) child;
				if(gpic.getInstaller().equals(installer)) {
					gpic.setButtonState(state, enable);
				}
			}
		}
    }

	@Override
	public void packInstallQueued(SoftwarePackInstaller installer) {
		stateChanged(installer, "Installing", false);
	}

	@Override
	public void packInstalled(SoftwarePackInstaller installer) {
		stateChanged(installer, "Installed", false);
	}

	@Override
	public void packInstallFailed(SoftwarePackInstaller installer) {
		// A failed install re-enables the button and shows "Install" again, unlike the queued and
		// installed states, which leave it disabled.
		stateChanged(installer, "Install", true);
	}

	/**
	 * Toggling the checkbox reapplies the filter straight away; cancel drops any delayed run still
	 * pending from typing.
	 */
	private final class FilterCheckAllListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			packagesFilterJob.cancel();
			packagesFilterJob.schedule();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	private final class FilterModifyListener implements ModifyListener {
		
		@Override
		public void modifyText(ModifyEvent e) {
			packagesFilterJob.cancel();
			// Each keystroke restarts a 1000 ms delay, so typing "abc" quickly leads to a single
			// filter run one second after the last key.
			packagesFilterJob.schedule(1000);
		}
	}

	private final class FilteryKeyAdapter extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent e) {
			// Pressing Enter applies the filter at once instead of waiting out the delay.
			if(e.character == SWT.CR || e.character == SWT.LF) {
				packagesFilterJob.cancel();
				packagesFilterJob.schedule();
			}
		}
	}
	
	/**
	 * Job.run executes on a worker thread, while SWT widgets may only be touched on their display
	 * thread, so run only queues applyFilter through asyncExec.
	 */
	private final class PackagesFilterJob extends Job {
		private PackagesFilterJob() {
			super("packagesfilterjob");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// A disposed widget cannot return its display, so the job checks for disposal before
			// calling getDisplay.
			if(installersComposite.isDisposed()) {
				return Status.OK_STATUS;
			}
			
			installersComposite.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					applyFilter();
				}
			});
			return Status.OK_STATUS;
		}

		public void applyFilter() {
			// The composite may be disposed between queuing and execution, so disposal is checked
			// again here.
			if(installersComposite.isDisposed()) {
				return;
			}
			// The text is read when the filter is applied, not when the job was triggered, so the
			// most recent edits always count.
			String filter = nameFilterText.getText();
			for (Control child : installersComposite.getChildren()) {
				if(child instanceof GetPacksInstallerComposite) {
					GetPacksInstallerComposite gpic = (GetPacksInstallerComposite) child;
					SoftwarePackInstaller	installer = gpic.getInstaller();
					GridData layoutData = (GridData) child.getLayoutData();
					
					boolean isVisible = matchFilteringOptions(filter, installer);
					// Exclude and visibility are set for matches and non-matches alike, which can
					// undo the initial hiding done by hideNonActive.
					layoutData.exclude = !isVisible ;
					child.setVisible(!layoutData.exclude);
				}
			}
			// The minimum size is recomputed because the set of visible children has changed.
			Rectangle compositeArea = scrolledComposite.getClientArea();
			scrolledComposite.setMinSize(installersComposite.computeSize(compositeArea.width, SWT.DEFAULT));
			installersComposite.layout(true, true);
		}

		private boolean matchFilteringOptions(String text,
				SoftwarePackInstaller installer) {
			// Matching ignores case and surrounding spaces, so " Foo " matches the title "MyFoo".
			text = text.toLowerCase().trim();
			if(text.length() == 0) {
				// an empty filter matches every installer, subject to the show-all option
				return filterShowAll(installer);
			}
			String title = installer.getBranding().getTitle().toLowerCase();
			if(title.contains(text)) {
				return filterShowAll(installer);
			}
			String version =  installer.getBranding().getVersion().toLowerCase();
			if(version.contains(text)) {
				return filterShowAll(installer);
			}
			// This catches a query that spans both fields: title "pack" with version "1.2" gives
			// "pack 1.2", which contains "pack 1.2".
			String titleAndVersion = title + " " + version;
			if(titleAndVersion.contains(text)) {
				return filterShowAll(installer);
			}
			return false;
		}

		/**
		 * With the checkbox selected every match is shown; without it, only active installers are
		 * shown.
		 */
		private boolean filterShowAll(SoftwarePackInstaller installer) {
			if(showAllCheckbox.getSelection()) {
				return true;
			}
			if(!showAllCheckbox.getSelection() && installer.isActive()) {
				return true;
			}
			
			return false;
		}
	}
	
}
