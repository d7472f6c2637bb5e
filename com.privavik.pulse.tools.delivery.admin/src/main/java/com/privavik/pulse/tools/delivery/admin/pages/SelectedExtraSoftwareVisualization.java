/*
 * Builds a panel listing a package's selected extra software, with remove actions and, under the
 * table, a read-only version combo with a status image. Selecting a row runs selectionChanged,
 * which refills the combo with one of two things: versions to choose from (a leading "Use latest"
 * entry, then newest first) or a single fixed message. It then enables the combo by row type,
 * provider.canChangeVersion, access control and principal or policy origin. While refilling,
 * updatingVersion is raised so VersionChangedListener forwards only Versions the user picks to
 * provider.changeVersion. Removals go through provider.removeSelectedSoftware and then refresh the
 * table. createControls must run before setInput, setSelection or any selection event, since they
 * use its widgets.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.SelectedExtraSoftwareContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.SelectedSoftwareVisualization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.osgi.framework.Version;

public class SelectedExtraSoftwareVisualization implements
		ISelectionChangedListener {

	/**
	 * Prefix for the single combo entry shown when a row's version follows another item, giving
	 * for example "From " plus a pack title.
	 */
	private static final String VERSION_TIED_TO = "From ";
	
	/**
	 * Placeholder entries are plain Strings, so VersionChangedListener never forwards them as
	 * versions.
	 */
	private static final String NO_SOFTWARE_SELECTED = "No software selected";
	private static final String VERSION_LOCKED = "Version can not be changed";
	
	private final IAdminDashboard dashboard;
	private final IPackageSoftwareProvider provider;

	private TransTableViewer softwareTable;
	private TransComposite versionComposite;
	private ModelObject selectedSoftware;
	private ComboViewer versionCombo;
	private TransLabel versionImage;
	private Image disabledImage;
	private Image enabledImage;
	private String automationBase;
	private SelectedSoftwareVisualization softwareVisualization;
	/**
	 * True only while selectionChanged refills the combo, and reset in its finally block, so the
	 * combo's listener can tell programmatic selections from user choices even if a refill throws.
	 */
	private boolean updatingVersion;
	private boolean includeSimulatedPacks;
	/**
	 * Last value given to setInput; RemoveMultipleAction hands it to the dialog it opens.
	 */
	private Object modelInput;
	/**
	 * Passed to TransCompatibility.setControlEnabled for drawing the combo; assigned only on macOS
	 * and otherwise left null.
	 */
	private Color gray;
	private Color comboForeground;
	private InheretedSettingsEnablementProvider enablementProvider;
	
	/**
	 * Only stores collaborators; no widget exists until createControls runs.
	 */
	public SelectedExtraSoftwareVisualization(String automationBase, IAdminDashboard dashboard, IPackageSoftwareProvider provider, boolean includeSimulatedPacks) {
		this.dashboard = dashboard;
		this.provider = provider;
		this.automationBase = automationBase;
		this.includeSimulatedPacks = includeSimulatedPacks;
	}

	/**
	 * Adds the group actions in order (single remove, multiple remove, separator, help), then the
	 * table and the version row below it. The table notifies both RemoveAction and this object of
	 * each selection change.
	 */
	public void createControls(final TransGroup parent, AdminHelpLink link) {
		RemoveAction removeAction = new RemoveAction(parent);
		parent.addAction(removeAction);
		parent.addAction(new RemoveMultipleAction());
		parent.addAction(new TransSeparator());
		parent.addAction(new DeliveryHelpAction(dashboard, link));
				
		softwareVisualization = new SelectedSoftwareVisualization(dashboard, ImageSize.SIZE_16x16, includeSimulatedPacks, 4);
		this.softwareTable = softwareVisualization.createViewer(parent);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		softwareTable.getTable().setLayoutData(gd);		

		// The content provider and enablement provider are attached here; setInput later gives the
		// enablement provider the same input as the table.
		softwareTable.setContentProvider(new SelectedExtraSoftwareContentProvider());
		
		enablementProvider = new InheretedSettingsEnablementProvider(true);
		this.softwareTable.setEnablementProvider(enablementProvider);
		
		softwareTable.addSelectionChangedListener(removeAction);
		softwareTable.addSelectionChangedListener(this);
		
		this.versionComposite = new TransComposite(automationBase + "version", dashboard.getBranding(), parent);
		versionComposite.setBackgroundContributor(parent);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		versionComposite.setLayoutData(layoutData);
		// Three columns: status image, "Version:" label, combo.
		GridLayout layout = new GridLayout(3,false);
		layout = GridLayoutUtil.toGroupLayout(layout);
		// macOS gets zero top, right and bottom margins; other platforms get 2 at the top and 4 at
		// right and bottom.
		layout.marginTop = "macosx".equals(Platform.getOS()) ? 0 : 2;
		layout.marginLeft = 4;
		layout.marginRight = layout.marginBottom = "macosx".equals(Platform.getOS()) ? 0 : 4;
		layout.horizontalSpacing = 2;
		
		versionComposite.setLayout(layout);
		
		this.versionImage = dashboard.getToolkit().createLocalizedImageLabel(versionComposite, PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_VERSION_IMAGE_DISABLED);
		this.versionImage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		versionImage.setBackgroundContributor(parent);
		
		TransLabel label = dashboard.getToolkit().createDirectLabel(versionComposite, "Version:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setBackgroundContributor(parent);
		
		// The label was created with the disabled-image key, so its current image is captured as
		// disabledImage before the enabled image is looked up.
		this.disabledImage = this.versionImage.getImage();
		this.enabledImage = dashboard.getImages().get(PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_VERSION_IMAGE_ENABLED);
		
		
		versionCombo = new ComboViewer(versionComposite, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		this.versionCombo.setLabelProvider(new VersionLabelProvider());
		this.versionCombo.setContentProvider(new ArrayContentProvider());
		GridData gdCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		if (!"macosx".equals(Platform.getOS())) {
			gdCombo.verticalIndent = 2;
		}
		this.versionCombo.getCombo().setLayoutData(gdCombo);
		this.versionCombo.addSelectionChangedListener(new VersionChangedListener());
		// Starts in the same state that an empty table selection produces: placeholder text,
		// disabled combo, disabled image.
		this.versionCombo.setInput(new String[] {NO_SOFTWARE_SELECTED});
		this.versionCombo.setSelection(new StructuredSelection(NO_SOFTWARE_SELECTED));
		versionImage.setImage(disabledImage);
		
		TransCompatibility.setupControl(versionCombo.getCombo());

		// On macOS a gray and the combo's original foreground are fetched for disabled and enabled
		// drawing; any failure is swallowed and leaves them null.
		if ("macosx".equals(Platform.getOS())) {
			try {
				this.gray = TransCompatibility.getManagedColor(versionCombo
						.getCombo(), 90, 90, 90);
				this.comboForeground = TransCompatibility
						.getForeGroundColor(versionCombo.getControl());
			} catch (Throwable t) {
				// ignore
			}
		}
		TransCompatibility.setControlEnabled(versionCombo.getCombo(),
				this.gray, this.comboForeground, false);

	}

	/**
	 * Keeps the input for the remove-multiple dialog and hands it to the enablement provider
	 * before the table.
	 */
	public void setInput(Object input) {
		this.modelInput = input;
		this.enablementProvider.setInput(input);
		this.softwareTable.setInput(input);
	}
	
	public TransTableViewer getSoftwareTable() {
		return softwareTable;
	}
	
	/**
	 * Setting the table selection notifies the table's listeners, so the combo and remove action
	 * follow it.
	 */
	public void setSelection(IStructuredSelection selection) {
		softwareTable.setSelection(selection);
	}

	/**
	 * Reads the table's current selection rather than the event's; for a multi-selection only the
	 * first element decides the combo's contents.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		updatingVersion = true;
		try {
			IStructuredSelection selection = (IStructuredSelection) softwareTable.getSelection();
			if (selection.isEmpty()) {
				this.selectedSoftware = null;
				
				versionCombo.setInput(new String[] {NO_SOFTWARE_SELECTED});
				versionCombo.setSelection(new StructuredSelection(new String[] {NO_SOFTWARE_SELECTED}));
				TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
				versionImage.setImage(disabledImage);
				return;
			}
			
			
			ModelObject mo = (ModelObject) selection.getFirstElement();
			this.selectedSoftware = mo;
			
			// IU rows the provider allows to change; library-sourced ones get a version list,
			// others show what they come from.
			if (mo instanceof DeliveryPackageIncludeExposedIU && provider.canChangeVersion((DeliveryPackageIncludeExposedIU) mo)) {
				DeliveryPackageIncludeExposedIU pkg = (DeliveryPackageIncludeExposedIU)mo;
				
				// The combo lists every library version plus emptyVersion, selects the row's
				// version and shows the enabled image.
				if (pkg.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY) {
					versionCombo.setInput(getAllLibraryVersions(pkg));
				
					versionCombo.setSelection(new StructuredSelection(pkg.getVersion()));
					// This first enablement follows access control alone.
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, versionImage.findAccessControl().isEnabled(versionCombo.getCombo()));
					versionImage.setImage(enabledImage);
					// Applied again so rows from a principal or policy keep a disabled combo even
					// though the enabled image is shown.
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, versionImage.findAccessControl().isEnabled(versionCombo.getCombo()) && !pkg.isFromPrincipal() && !pkg.isFromPolicy());
				
				} else {
					// The reference is resolved as a pack, and the combo shows "From " plus that
					// pack's title, disabled.
					SoftwarePack selectedPack = AdminConsoleRoot.getRoot().getPackByID(pkg.getReference());
					String val = VERSION_TIED_TO + selectedPack.getBranding().getTitle();
					versionCombo.setInput(new String[] {val});
					versionCombo.setSelection(new StructuredSelection(new String[] {val}));
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
					versionImage.setImage(disabledImage);
				}
			} else if (mo instanceof DeliveryPackageIncludeExposedSoftware && provider.canChangeVersion((DeliveryPackageIncludeExposedSoftware) mo)) {
				DeliveryPackageIncludeExposedSoftware ds = (DeliveryPackageIncludeExposedSoftware)mo;
				final AdminConsoleRoot root = AdminConsoleRoot.getRoot();
				final SoftwarePack pack = root.getPackByID(ds.getReference());
				SortedSet<SoftwarePackVersion> allVersions = pack.getVersions();
				
				// DecrementingVersionComparator puts emptyVersion first and the rest newest first,
				// and the TreeSet drops duplicates; provider versions 1.0, 2.0 and empty give
				// empty (labelled "Use latest (2.0.0)"), 2.0.0, 1.0.0.
				SortedSet<Version> versions = new TreeSet<Version>(new DecrementingVersionComparator());
				versions.addAll(provider.getExposedSoftwareVersions(ds, root, allVersions));
				
				// A null version is shown as the emptyVersion "Use latest" entry.
				Version selectedVersion = ds.getVersion() == null ? Version.emptyVersion : ds.getVersion();
				
				// If emptyVersion is the only entry there is no real version to pick, so the
				// locked message is shown instead.
				if (versions.size() == 1 && versions.first().equals(Version.emptyVersion)) {
					versionCombo.setInput(new String[] {VERSION_LOCKED});
					versionCombo.setSelection(new StructuredSelection(new String[] {VERSION_LOCKED}));
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
					versionImage.setImage(disabledImage);
				} else {
					versionCombo.setInput(versions);
					
					versionCombo.setSelection(new StructuredSelection(selectedVersion));
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, versionImage.findAccessControl().isEnabled(versionCombo.getCombo()));
					versionImage.setImage(enabledImage);
				}
				
				// Rows from a principal or policy still show their version and image, but the
				// combo is disabled after filling.
				if (ds.isFromPrincipal() || ds.isFromPolicy()) {
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
				}
			} else if (mo instanceof IDValue && ((IDValue)mo).getParent() instanceof DeliveryPackageIncludeExposedSoftware) {
				DeliveryPackageIncludeExposedSoftware parent = (DeliveryPackageIncludeExposedSoftware)((IDValue)mo).getParent();
				String val = VERSION_TIED_TO + softwareVisualization.getText(parent, null);
				versionCombo.setInput(new String[] {val});
				versionCombo.setSelection(new StructuredSelection(new String[] {val}));
				TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
				versionImage.setImage(disabledImage);

				if (parent.isFromPrincipal() || parent.isFromPolicy()) {
					TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
				}
			} else {
				// Any other row, or one the provider won't allow to change, shows the locked
				// message.
				versionCombo.setInput(new String[] {VERSION_LOCKED});
				versionCombo.setSelection(new StructuredSelection(new String[] {VERSION_LOCKED}));
				TransCompatibility.setControlEnabled(versionCombo.getCombo(), gray, comboForeground, false);
				versionImage.setImage(disabledImage);
			}
		} finally {
			updatingVersion = false;
		}
	}

	/**
	 * Resolves the library by the row's reference and always adds emptyVersion so "Use latest"
	 * leads the list; an unknown library yields only that entry.
	 */
	private SortedSet<Version> getAllLibraryVersions(
			DeliveryPackageIncludeExposedIU pkg) {
		SortedSet<Version> libraryVersions = new TreeSet<Version>(new DecrementingVersionComparator());
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		ThirdPartyLibrary lib = root.getThirdPartyLibraryByID(pkg.getReference());
		libraryVersions.addAll(getAllVersionsForThirdPartyLibrary(lib));
		libraryVersions.add(Version.emptyVersion);
		return libraryVersions;
	}

	/**
	 * Collects the Version of each library version, with the HashSet dropping duplicates; a null
	 * library gives an empty set.
	 */
	private Set<Version> getAllVersionsForThirdPartyLibrary(
			ThirdPartyLibrary lib) {
		Set<Version> versions = new HashSet<Version>();
		
		if (lib != null) {
			SortedSet<ThirdPartyLibraryVersion> allLibraryVers = lib.getVersions();
			for (ThirdPartyLibraryVersion libV : allLibraryVers) {
				versions.add(libV.getVersion());
			}
		}
		
		return versions;
	}

	/**
	 * Newest first, with emptyVersion ahead of everything: compare(2.0, 1.0) returns
	 * 1.0.compareTo(2.0), which is negative, so 2.0 sorts first. Equal versions return 0, which
	 * the TreeSets rely on to drop duplicates.
	 */
	public class DecrementingVersionComparator implements Comparator<Version> {
		public int compare(Version o1, Version o2) {
			if (o1.equals(o2)) {
				return 0;
			}
			if (Version.emptyVersion.equals(o1)) {
				return -1;
			}
			
			if (Version.emptyVersion.equals(o2)) {
				return 1;
			}
			
			return o2.compareTo(o1);
		}
	}

	/**
	 * Removes the single selected row; its enablement tracks the table selection.
	 */
	private final class RemoveAction implements ITransAction,
			ISelectionChangedListener {

		private final TransGroup parent;
		/**
		 * Cached so the parent group is only redrawn when removability actually flips.
		 */
		private boolean enabled;
		private ModelObject selected;

		public RemoveAction(final TransGroup parent) {
			this.parent = parent;
		}

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}

		public String getText() {
			return dashboard.getConfiguration().get(PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_REMOVE_ACTION_TEXT);
		}

		/**
		 * Acts only on the row remembered at the last selection change; with none remembered it
		 * does nothing.
		 */
		public void run(int x, int y) {
			if (selected == null) {
				return;
			}
			List<ModelObject> toRemove = new ArrayList<ModelObject>();
			toRemove.add(selected);
			
			provider.removeSelectedSoftware(toRemove);
			softwareTable.refresh(true, true);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection ss = (IStructuredSelection) event
					.getSelection();
			boolean canRemove = canRemove(ss);
			if (canRemove != enabled) {
				enabled = canRemove;
				parent.redraw();
			}

			// The row is remembered only when removable, so run cannot remove a blocked row.
			if (canRemove) {
				this.selected = (ModelObject) ss.getFirstElement();
			} else {
				this.selected = null;
			}

		}

		/**
		 * An empty selection, or a first element that is an IU or software entry from a principal
		 * or policy, cannot be removed; otherwise the enablement provider decides for the first
		 * element.
		 */
		private boolean canRemove(IStructuredSelection ss) {
			if (ss.isEmpty()) {
				return false;
			}

			Object first = ss.getFirstElement();

			if (first instanceof DeliveryPackageIncludeExposedIU) {
				DeliveryPackageIncludeExposedIU pkg = (DeliveryPackageIncludeExposedIU) first;
				if (pkg.isFromPrincipal() || pkg.isFromPolicy()) {
					return false;
				}
			}
			
			if (first instanceof DeliveryPackageIncludeExposedSoftware) {
				DeliveryPackageIncludeExposedSoftware pkg = (DeliveryPackageIncludeExposedSoftware) first;
				if (pkg.isFromPrincipal() || pkg.isFromPolicy()) {
					return false;
				}
			}
			
			return enablementProvider.isEnabled(first);
		}
	}
	
	
	/**
	 * Opens a dialog over modelInput to choose several rows to remove.
	 */
	private final class RemoveMultipleAction implements ITransAction {

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_MULTIPLE_16));
		}

		public String getText() {
			return dashboard.getConfiguration().get(PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_REMOVE_MULTIPLE_ACTION_TEXT);
		}

		public void run(int x, int y) {
			RemoveMultipleSoftwareDialog remDialog = new RemoveMultipleSoftwareDialog(new TransDialogBrandingProvider(dashboard), softwareTable.getTable().getShell(), modelInput, dashboard);
			
			// Only on OK is the dialog's list passed to the provider; cancelling leaves everything
			// in place.
			if(remDialog.open() == Dialog.OK) {
				List<ModelObject> toRemove = remDialog.getToRemove();
				provider.removeSelectedSoftware(toRemove);
				softwareTable.refresh(true, true);
			}
		}

		public boolean isEnabled() {
			// Enabled while the provider reports any removable software.
			return !provider.getRemovableSoftware().isEmpty();
		}
	}
	
	
	private final class VersionChangedListener implements
			ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			// Skips selections made while selectionChanged refills the combo.
			if (updatingVersion) {
				return;
			}
			IStructuredSelection ss = (IStructuredSelection) event
					.getSelection();
			Object firstElement = ss.getFirstElement();
			// use instanceof, since may be invalid initial selection
			if (firstElement instanceof Version) {
				provider.changeVersion(selectedSoftware, firstElement);
			}
		}

	}

	/**
	 * Labels combo entries, showing emptyVersion as "Use latest" with the version it currently
	 * resolves to.
	 */
	public class VersionLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			// emptyVersion only appears in SortedSet inputs, where the comparator puts it first,
			// so the iterator skips it and takes the next, newest entry. [empty, 2.0.0, 1.0.0]
			// gives "Use latest (2.0.0)", and [empty] alone gives "Use latest (0.0.0)".
			if (Version.emptyVersion.equals(element)) {

				final SortedSet<Version> ver = (SortedSet<Version>)versionCombo.getInput();
				Iterator<Version> itr = ver.iterator();
				if (itr.hasNext()) {
					itr.next();
				}
				
				Version actualLatest;
				if (itr.hasNext()) {
					actualLatest = itr.next();
				} else {
					actualLatest = Version.emptyVersion;
				}
				return "Use latest (" + actualLatest + ")";
			}
			// Real versions and placeholder strings are shown through toString.
			return element.toString();
		}

	}

}
