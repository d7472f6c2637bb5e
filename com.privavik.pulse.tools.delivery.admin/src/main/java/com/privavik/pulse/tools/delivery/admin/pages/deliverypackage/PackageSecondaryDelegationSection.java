/*
 * Shows, for a secondary delivery package, which principal package it is based on and which
 * settings it inherits from it. modelChanged looks up the principal by id among the active
 * packages of the admin console root, fills the header link and image, and then resets the table
 * input so the content provider rebuilds the inherited-settings rows from principalPackage and
 * secondaryPackage. Clicking the link opens the principal package, and opening a row opens the
 * principal's details page at the tab stored in that setting. doCreateControls must run before
 * modelChanged, because modelChanged writes to the widgets it creates. While principalPackage is
 * null, the listeners do nothing and the provider returns no rows.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePortalBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage.Tab;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageSecondaryDelegationSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	private TransGroup group;
	private TransHyperlink principalLink;
	private TransTableViewer settingsViewer;
	/**
	 * Both package fields are set only by modelChanged. principalPackage becomes null when the
	 * referenced principal cannot be found.
	 */
	private DeliveryPackage principalPackage;
	private DeliveryPackage secondaryPackage;
	private TransLabel principalmage;

	/**
	 * Has a single constant, so the table has exactly one column.
	 */
	private enum InheretedSettingsColumns {
		SETTNG
	}

	/**
	 * Each constant carries the row label, the image key for its icon, and the tab of the
	 * principal's details page that opening the row navigates to.
	 */
	private enum InheretedSettings {
		AUTHENTICATION("Package Authentication", PackageDetailsKeys.SECONDARY_INHERITED_AUTHENTICATION, Tab.CONFIGURATION), BRANDING(
				"Package Branding", PackageDetailsKeys.SECONDARY_INHERITED_BRANDING, Tab.OVERVIEW),
		GROUPS("Associated Groups", PackageDetailsKeys.SECONDARY_INHERITED_GROUPS, Tab.CONFIGURATION),
		MARKETPLACE("Secure Marketplace", PackageDetailsKeys.SECONDARY_INHERITED_MARKETPLACE, Tab.SOFTWARE),
		NOTIFICATIONS("Package Notifications", PackageDetailsKeys.SECONDARY_INHERITED_NOTIFICATIONS,
				Tab.NOTIFICATIONS),
		POLICIES("Policies", PackageDetailsKeys.SECONDARY_INHERITED_POLICIES, Tab.CONFIGURATION), SOFTWARE(
				"Extra Software", PackageDetailsKeys.SECONDARY_INHERITED_SOFTWARE, Tab.SOFTWARE),
		TASKS("Workspace Tasks", PackageDetailsKeys.SECONDARY_INHERITED_TASKS, Tab.CONFIGURATION);

		private String name;
		private ImageKey image;
		private PackageDetailsPage.Tab tab;

		private InheretedSettings(String name, ImageKey image, PackageDetailsPage.Tab tab) {
			this.name = name;	
			this.image = image;
			this.tab = tab;
		}

		public String getName() {
			return name;
		}

		public ImageKey getImage() {
			return image;
		}

		public PackageDetailsPage.Tab getTab() {
			return tab;
		}
	}

	private final class InheritedSettingsContentProvider implements IStructuredContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			List<InheretedSettings> all = new ArrayList<>();
			if (principalPackage == null) {
				return all.toArray();
			}
			all.add(InheretedSettings.AUTHENTICATION);
			if (hasInheretedBranding()) {
				all.add(InheretedSettings.BRANDING);
			}
			// In exclude mode the row appears even if the group set is empty. In any other mode it
			// needs at least one group in the set.
			if (principalPackage.getGroupsInclusionMode() == GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET) {
				all.add(InheretedSettings.GROUPS);
			} else if (!principalPackage.getGroupsForInclusionMode().isEmpty()) {
				all.add(InheretedSettings.GROUPS);
			}
			// A marketplace counts only when it exists and is not disabled.
			if (principalPackage.getMarketplace() != null && !principalPackage.getMarketplace().hasDisabled()) {
				all.add(InheretedSettings.MARKETPLACE);
			}
			if (principalPackage.getNotifications() != null && !principalPackage.getNotifications().isEmpty()) {
				all.add(InheretedSettings.NOTIFICATIONS);
			}
			all.add(InheretedSettings.POLICIES);
			// Either non-empty included software or non-empty included IUs is enough to list the
			// row.
			if ((principalPackage.getIncludedSoftware() != null && !principalPackage.getIncludedSoftware().isEmpty())
					|| (principalPackage.getIncludedIUs() != null && !principalPackage.getIncludedIUs().isEmpty())) {
				all.add(InheretedSettings.SOFTWARE);
			}
			// Each level of the task chain is checked for null before the emptiness test.
			if (principalPackage.getWorkspaceTasks() != null
					&& principalPackage.getWorkspaceTasks().getTasks() != null
					&& !principalPackage.getWorkspaceTasks().getTasks().isEmpty()) {
				all.add(InheretedSettings.TASKS);
			}
			return all.toArray();
		}

		/**
		 * Calls methods on the branding of both packages without a null check, so both must have
		 * branding. Example: the secondary has no images and the principal has one, so it returns
		 * true at once and portal branding is never examined.
		 */
		private boolean hasInheretedBranding() {
			DeliveryPackageBranding pBrand = principalPackage.getBranding();
			DeliveryPackageBranding sBrand = secondaryPackage.getBranding();
			if (sBrand.getImages() == null || sBrand.getImages().isEmpty()) {
				if (pBrand.getImages() != null && !pBrand.getImages().isEmpty()) {
					return true;
				}
			}
			
			DeliveryPackagePortalBranding pPortalBrand = principalPackage.getPortalBranding();
			DeliveryPackagePortalBranding sPortalBrand = secondaryPackage.getPortalBranding();
			// If the principal has no portal branding, there is nothing to inherit at this stage.
			if (pPortalBrand == null) {
				return false;
			}
			// A secondary with no portal branding at all counts as inheriting, even when the
			// principal's portal image is empty.
			if (sPortalBrand == null) {
				return true;
			}
			// A null or zero-length portal image on the secondary is treated as absent. It counts
			// as inherited only when the principal's image is non-empty.
			if ((sPortalBrand.getPortalImage() == null)
					|| (sPortalBrand.getPortalImage().length() == 0)) {
				if ((pPortalBrand.getPortalImage() != null)
						&& (pPortalBrand.getPortalImage().length() > 0)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void dispose() {
		}

	}

	private class InheritedSettingsVisualization
			extends TraditionalTransTableVisualization<InheretedSettings, InheretedSettingsColumns> {

		public InheritedSettingsVisualization(ITransBrandingProvider branding) {
			super("inheritedSettingsVisualization", branding, InheretedSettingsColumns.class);
		}

		@Override
		protected String getText(InheretedSettings inheretedSetting, InheretedSettingsColumns column) {
			return inheretedSetting.getName();
		}

		@Override
		protected int compare(InheretedSettings e1, InheretedSettings e2) {
			// Rows are compared by their label, with nulls handled, rather than by enum order.
			return CompareUtil.nullSafeCompare(e1.getName(), e2.getName());
		}

		/**
		 * The icon is looked up by the setting's image key in the dashboard's image registry.
		 */
		protected Image getImage(InheretedSettings inheretedSetting, InheretedSettingsColumns column) {
			return getDashboard().getImages().get(inheretedSetting.getImage());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(InheretedSettingsColumns column, TransTableViewer viewer) {
			return new TransColumnFitTightData();
		}

		@Override
		protected int getRowHeight() {
			// Rows have a fixed height of 26, independent of the icon.
			return 26;
		}

		@Override
		protected String getColumnHeader(InheretedSettingsColumns column) {
			return "Inherited Settings";
		}

	}

	private final class SettingsOpenListener implements IOpenListener {

		@Override
		public void open(OpenEvent event) {
			if (principalPackage == null) {
				return;
			}
			// Takes the first element of the current selection. The cast holds because the content
			// provider supplies only InheretedSettings values.
			InheretedSettings selected = (InheretedSettings) ((IStructuredSelection) settingsViewer.getSelection())
					.getFirstElement();
			// Wrapping the principal in OpenPackageDetailsTab makes the navigation open the
			// principal's details page at the setting's tab, not at its default page.
			getDashboard().getNavigationManager().selectAndReveal(SoftwarePackNode.class, new OpenPackageDetailsTab(
					principalPackage, selected.getTab()));
		}

	}

	private final class PrincipalPackageSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (principalPackage == null) {
				return;
			}
			// Passes the bare principal package, so navigation opens its node without choosing a
			// tab.
			getDashboard().getNavigationManager().selectAndReveal(SoftwarePackNode.class, principalPackage);
		}

	}

	public PackageSecondaryDelegationSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	/**
	 * Builds a margin-free group holding a two-column header (image, "Based on:" label, principal
	 * link) above a table composite that fills the remaining space.
	 */
	protected Control doCreateControls(Composite parent) {
		this.group = new TransGroup("secondaryDelegationGroup", getDashboard().getBranding(), parent);
		GridLayout gl = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		gl.verticalSpacing = 0;
		group.setLayout(gl);
		group.setText("Principal Package");
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.advanced_team_package_types));

		ITransBrandingProvider branding = getDashboard().getBranding();

		// header row with the principal package image and link
		TransComposite noTable = new TransComposite("noTableComposite", branding, group);
		noTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns let the image sit in the first column while the label and link stack in the
		// second.
		gl = GridLayoutUtil.toGroupLayout(new GridLayout(2, false));
		gl.verticalSpacing = 5;
		gl.marginBottom = 0;
		noTable.setLayout(gl);
		noTable.setBackgroundContributor(group);

		principalmage = new TransLabel(branding, noTable);
		principalmage.setBackgroundContributor(group);
		// The image spans two rows, which pushes the label and the link into the second column,
		// one above the other.
		principalmage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 2));

		TransLabel basedOnLabel = new TransLabel(branding, noTable);
		basedOnLabel.setBackgroundContributor(group);
		basedOnLabel.setLayoutData(new GridData(SWT.BOTTOM, SWT.FILL, true, false));
		basedOnLabel.setText("Based on:");
		getDashboard().getToolkit().makeBold(basedOnLabel);

		this.principalLink = new TransHyperlink("principalLink", branding, noTable);
		principalLink.setBackgroundContributor(group);
		principalLink.setLayoutData(new GridData(SWT.TOP, SWT.FILL, true, false));
		principalLink.addSelectionListener(new PrincipalPackageSelectionListener());

		TransComposite tableComposite = new TransComposite("tableComposite", branding, group);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The indent of 10 separates the table from the header rows.
		gd.verticalIndent = 10;
		tableComposite.setLayoutData(gd);
		GridLayout tgl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		tgl.marginTop = 0;
		tableComposite.setLayout(tgl);
		tableComposite.setBackgroundContributor(group);

		settingsViewer = new InheritedSettingsVisualization(branding).createViewer(tableComposite);
		settingsViewer.getTable().setBackgroundContributor(group);
		// The content provider is attached here, but rows appear only once modelChanged sets an
		// input.
		settingsViewer.setContentProvider(new InheritedSettingsContentProvider());
		// Spans both columns of the layout it is placed in.
		settingsViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		settingsViewer.addOpenListener(new SettingsOpenListener());

		return group;
	}

	public Control getControl() {
		return group;
	}
	
	@Override
	protected void modelUpdated(ModelObject... models) {
		// Any DeliveryPackage among the updated models triggers a full refresh. Several matches
		// refresh several times.
		for (ModelObject model : models) {
			if (model instanceof DeliveryPackage) {
				modelChanged();
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage pack = getModelObject();
		// Non-secondary packages return early, leaving the fields and widgets exactly as they
		// were.
		if (!pack.isSecondaryPackage()) {
			return;
		}
		this.secondaryPackage = pack;
		String id = pack.getPrincipalPackageId().getId();
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		// Only active packages are considered. If the principal is not found, a SEVERE entry is
		// logged and the method returns before the link, image and table are updated.
		this.principalPackage = root.getPackageByID(id, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		if (principalPackage == null) {
			DeliveryLog.io().log(Level.SEVERE, "The Principal package " + id + " referenced by the Secondary Package "
					+ pack.getId() + " does not exist");
			return;
		}
		principalLink.setText(principalPackage.getBranding().getTitle());
		PackageDetailsDecorator decorator = principalPackage
				.getDecorator(PackageDetailsDecorator.class, principalPackage);
		principalmage.setImage(decorator.getPackageImage(ImageSize.SIZE_32x32));
		// The provider ignores its input, so a fresh object only serves to make the viewer call
		// getElements again with the new packages.
		settingsViewer.setInput(new Object());
		// Lays out all descendants again, since the new title and image can change the sizes of
		// the header widgets.
		group.layout(true, true);
	}

}
