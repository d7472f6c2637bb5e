/*
 * Builds a "Delegation" panel for a delivery package that shows the package's delegation policy
 * title and a table of its associated secondary packages. doCreateControls must run before
 * modelChanged, because modelChanged writes to policyNameLabel, secondaryViewer, stackLayout and
 * group, which are only assigned there. A StackLayout switches between a "No secondary packages"
 * message and the table, depending on whether the root returns any secondary packages. Both
 * modelUpdated and modelReceivedInboundChanges lead to modelChanged; the inbound path first hands
 * the work to the display thread. Opening a table row navigates to that package's page unless the
 * package is deleted.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.delegation.TeamDelegationNode;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesKeys;

import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PackagePrincipalDelegationSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IImmutableModelObjectListener<ImmutableModelObject> {

	private TransGroup group;
	private TransLabel policyNameLabel;

	private TransTableViewer secondaryViewer;
	/**
	 * Shared by associatedPackagesComposite; its topControl decides which of messageComposite and
	 * tableComposite is visible.
	 */
	private StackLayout stackLayout;
	private TransComposite messageComposite;
	private TransComposite tableComposite;
	private TransComposite associatedPackagesComposite;

	public PackagePrincipalDelegationSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(final Composite parent) {

		// Created before the composites because associatedPackagesComposite is given this layout
		// further down.
		stackLayout = new StackLayout();

		group = new TransGroup("capabilitiesgroup", this.getDashboard()
				.getBranding(), parent);

		GridLayout groupLayout = new GridLayout();
		groupLayout = GridLayoutUtil.toNoMarginLayout(groupLayout);
		// Set after the helper conversion, so zero spacing wins over whatever spacing the helper
		// picks.
		groupLayout.verticalSpacing = 0;
		group.setLayout(groupLayout);
		group.setText("Delegation");

		group.addAction(new OpenOnDelegatedAction());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(this.getDashboard(),
				AdminHelpLink.advanced_team_package_types));

		ITransBrandingProvider branding = this.getDashboard().getBranding();

		// Header area with two columns: the icon in column one spans two rows, the policy title
		// and policy name stack in column two, and the secondary-packages header spans both
		// columns below them.
		TransComposite tempComposite = new TransComposite(
				"noTableComposite", branding, group);
		tempComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));

		GridLayout tempLayout = new GridLayout(2, false);
		tempLayout = GridLayoutUtil.toGroupLayout(tempLayout);
		tempLayout.verticalSpacing = 5;
		tempLayout.marginBottom = 0;
		tempComposite.setLayout(tempLayout);

		tempComposite.setBackgroundContributor(group);

		TransLabel packageLabel = new TransLabel(branding,
				tempComposite);
		packageLabel.setBackgroundContributor(group);
		// Horizontal span 1 and vertical span 2 keep the icon beside both the title label and the
		// policy name label.
		packageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL,
				false, false, 1, 2));
		packageLabel.setImage(this.getDashboard().getImages().get(
				DelegationPoliciesKeys.DELEGATION_POLICIES_ICON32));

		// Team Delegation Policy Display
		TransLabel delegationPolicyTitleLabel = new TransLabel(branding,
				tempComposite);
		delegationPolicyTitleLabel.setBackgroundContributor(group);
		delegationPolicyTitleLabel.setLayoutData(new GridData(SWT.BOTTOM,
				SWT.FILL, true, false));
		delegationPolicyTitleLabel.setText("Delegation Policy");
		this.getDashboard().getToolkit().makeBold(delegationPolicyTitleLabel);

		// Stays empty until modelChanged finds a delegation policy for a principal package.
		policyNameLabel = new TransLabel(branding,
				tempComposite);
		policyNameLabel.setBackgroundContributor(group);
		policyNameLabel.setLayoutData(new GridData(SWT.TOP, SWT.FILL,
				true, false));

		// Associated Secondary Packages Header
		TransLabel associatedLabel = new TransLabel(branding,
				tempComposite);
		associatedLabel.setBackgroundContributor(group);
		// Spans both columns so the header starts under the icon, and verticalIndent 10 separates
		// it from the policy rows.
		GridData labelData = new GridData(SWT.BOTTOM, SWT.FILL, true, false, 2,
				1);
		labelData.verticalIndent = 10;
		associatedLabel.setLayoutData(labelData);
		associatedLabel.setText("Associated Secondary Packages");
		this.getDashboard().getToolkit().makeBold(associatedLabel);

		
		// Holds both the message composite and the table composite; only the StackLayout's
		// topControl is shown at a time.
		associatedPackagesComposite = new TransComposite(
				"tableComposite", branding, group);
		associatedPackagesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		associatedPackagesComposite.setLayout(stackLayout);
		associatedPackagesComposite.setBackgroundContributor(group);
		
		
		messageComposite = new TransComposite(
				"tableofsecondary", branding, associatedPackagesComposite,
				SWT.NONE);

		tableComposite = new TransComposite(
				"emptysecondarymessage", branding, associatedPackagesComposite,
				SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		// Only the bottom, left and right margins differ from zero, leaving 15 below the message
		// and 10 on each side.
		layout.marginBottom = 15;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		messageComposite.setLayout(layout);
		messageComposite.setBackgroundContributor(group);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		messageComposite.setLayoutData(data);

		TransLabel messageLabel = new TransLabel(branding,
				messageComposite);

		messageLabel.setBackgroundContributor(group);

		messageLabel.setText("No secondary packages");
		// Grabs the space in both directions and centers, so the message sits in the middle of the
		// empty area.
		GridData messageLabelData = new GridData(SWT.CENTER, SWT.CENTER, true,
				true);
		messageLabelData.verticalIndent = 0;
		messageLabelData.horizontalIndent = 10;
		messageLabel.setLayoutData(messageLabelData);

		GridLayout tableCompositeLayout = new GridLayout();
		tableCompositeLayout = GridLayoutUtil
				.toGroupWithTableLayout(tableCompositeLayout);
		
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableData = GridLayoutUtil.toGroupData(tableData);
		
		tableComposite.setLayout(tableCompositeLayout);
		tableComposite.setLayoutData(tableData);
		tableComposite.setBackgroundContributor(group);

		AssociatedSecondaryPackagesVisualization visualization = new AssociatedSecondaryPackagesVisualization(
				branding);
		secondaryViewer = visualization
				.createViewer(tableComposite);
		secondaryViewer.getTable().setBackgroundContributor(group);
		// modelChanged passes the secondary packages as an array, which this provider lists row by
		// row.
		secondaryViewer.setContentProvider(new ArrayContentProvider());
		// Horizontal span 2 lets the table take the full width if the table composite's layout has
		// two columns.
		secondaryViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 2, 1));

		secondaryViewer.addOpenListener(new SecondaryPackageOpenListener());
		
		//initialize with empty message composite
		stackLayout.topControl = messageComposite;
		// Relayout of the whole tree so the chosen top control and the new sizes take effect.
		group.layout(true, true);
		
		return group;
	}

	/**
	 * Returns null until doCreateControls has run.
	 */
	public Control getControl() {
		return group;
	}

    @Override
    protected void modelUpdated(ModelObject ... updatedObjects) {
        for (ModelObject updatedObject : updatedObjects) {
            if (updatedObject instanceof DeliveryPackage) {
                modelChanged();
            }
        }
    }

	@Override
	protected void modelChanged() {
		DeliveryPackage model = getModelObject();
		if (model == null
				|| !AdminConsoleRoot.getRoot().isPrincipalPackage(model.getId()))
			return;
		 String delegationPolicyId =
		 AdminConsoleRoot.getRoot().getPrincipalPackage(model.getId()).getDelegationPolicy().getId();

		DelegationPolicy delegationPolicy = AdminConsoleRoot.getRoot()
				.getDelegationPolicy(delegationPolicyId);
		if (delegationPolicy != null)
			policyNameLabel.setText(delegationPolicy.getTitle());

		SortedSet<DeliveryPackage> packages = AdminConsoleRoot.getRoot()
				.getSecondaryPackagesFor(
						model.getId(),
						AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
		secondaryViewer.setInput(packages.toArray());


		// An empty set puts the message on top; for example, three secondary packages put the
		// table on top instead.
		boolean noPackages = (packages == null || packages.isEmpty());

		stackLayout.topControl = noPackages ? messageComposite : tableComposite;
		group.layout(true, true);
	}
	
	@Override
	public void modelReceivedInboundChanges(ImmutableModelObject imo) {
		if( imo instanceof PrincipalDeliveryPackages )
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					modelChanged();
				}
			});
	}

	/**
	 * Toolbar action on the group, always enabled, that selects and reveals the current model
	 * object under TeamDelegationNode.
	 */
	private final class OpenOnDelegatedAction implements ITransAction {
		@Override
		public void run(int rowNum, int colNum) {
			getDashboard().getNavigationManager().selectAndReveal(
					TeamDelegationNode.class, getModelObject());
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public String getText() {
			return "Show on Team Packages page";
		}

		public Image getImage() {
			return getDashboard().getImages().get(
					PackageDetailsKeys.DELEGATION_OPEN_ON_ICON);
		}
	}

	/**
	 * The table has this single column, so every column-based callback below handles only NAME.
	 */
	private static enum AssociatedPackagesColumns {
		NAME;

	}

	private class AssociatedSecondaryPackagesVisualization
			extends
			TraditionalTransTableVisualization<DeliveryPackage, AssociatedPackagesColumns> {

		public AssociatedSecondaryPackagesVisualization(
				ITransBrandingProvider branding) {
			super("associatedSecondaryPackagesViewer", branding,
					AssociatedPackagesColumns.class);
		}

		@Override
		protected String getColumnHeader(AssociatedPackagesColumns column) {
			return "Package";
		}

		
		@Override
		protected String getText(DeliveryPackage deliveryPackage,
				AssociatedPackagesColumns column) {
			
			String packageTitle = deliveryPackage.getBranding().getTitle();
			if (deliveryPackage.isDeleted()){
				packageTitle += " (Deleted, pending commit)";
			}
			
			return packageTitle;
		}

		@Override
		protected int compare(DeliveryPackage e1, DeliveryPackage e2) {
			return CompareUtil.nullSafeCompare(e1.getBranding().getTitle(), e2
					.getBranding().getTitle());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				AssociatedPackagesColumns column, TransTableViewer viewer) {
			return new TransColumnFitTightData();
		}

		@Override
		protected Image getImage(DeliveryPackage element,
				AssociatedPackagesColumns column) {
			PackageDetailsDecorator decorator = element
					.getDecorator(PackageDetailsDecorator.class, element);
			return decorator.getPackageImage(ImageSize.SIZE_24x24);
		}

		@Override
		protected int getRowHeight() {
			return 26;
		}

	}
	
	private final class SecondaryPackageOpenListener implements IOpenListener {
		@Override
		public void open(OpenEvent event) {
			IStructuredSelection selection = (IStructuredSelection) secondaryViewer
					.getSelection();
			DeliveryPackage deliveryPackage = (DeliveryPackage) selection
					.getFirstElement();
			
			if (!deliveryPackage.isDeleted())
				getDashboard().getNavigationManager().selectAndReveal(
						SoftwarePackNode.class, deliveryPackage);
		}
	}
}
