/*
 * Lets the user limit an RCP product to chosen operating systems and architectures: a toggle
 * enables a checkbox table that lists every target platform value. The selection is stored as a
 * sorted set of supported platforms on the product. A pending RCP_OS_MISSING error, shown by a
 * decoration beside the toggle, records that the toggle is on with nothing checked. Turning the
 * toggle on checks a default set, turning it off clears the set to null, and check changes are
 * written only while at least one platform is checked. On model changes the widgets are first
 * synced from the product, then the pending error state is reapplied and checked again.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTargetPlatform;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RCPSupportedPlatformsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Key of the pending error kept on the package's PendingErrors while the toggle is on and no
	 * platform is checked.
	 */
	public static final String RCP_OS_MISSING = "rcp.os.missing";

	private TransToggleWithDetails specifyOSToggle;
	private TransCheckboxTableViewer osCheckTableViewer;
	private ControlDecoration osError;

	public RCPSupportedPlatformsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		TransComposite configComposite = new TransComposite("rcpconfiggroup",
				getDashboard().getBranding(), parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL);
		gd.heightHint = 40;
		configComposite.setLayoutData(gd);
		configComposite.setLayout(GridLayoutUtil
				.toTabLayout(new GridLayout(1, false)));

		specifyOSToggle = new TransToggleWithDetails("chooseOS",
				getDashboard(), configComposite,
				AccessPoliciesKeys.RESTRICT_OS_IMAGE,
				"Select Supported OSs",
				"Enable to select the specific operating systems and "
						+ "architectures supported by this Eclipse RCP.");
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		specifyOSToggle.setLayoutData(gd);
		// The toggle gets two listeners: this one only revalidates, while the applying listener
		// registered next writes the model.
		specifyOSToggle
				.addSelectionListener(new RestrictOSToggleSelectionListener());
		addApplyingSelectionListener(specifyOSToggle,
				new ApplyOSToggleChange());
		osError = new ControlDecoration(specifyOSToggle, SWT.RIGHT | SWT.TOP);
		// Hidden until validateRestrictOs finds the toggle on with nothing checked.
		osError.hide();

		osCheckTableViewer = new RCPSupportedPlatformsVisualization(
				getDashboard().getBranding(), getDashboard())
				.createViewer(configComposite);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.horizontalIndent = 54;
		osCheckTableViewer.getTable().setLayoutData(gd);
		osCheckTableViewer.setContentProvider(new ArrayContentProvider());
		addApplyingCheckStateListener(osCheckTableViewer,
				new ApplyOSCheckStateChange());
		// The table's enabled state follows the toggle.
		specifyOSToggle.setEnablementControls(
				new Control[] { osCheckTableViewer.getTable() });

		osCheckTableViewer.setInput(DeliveryPackageRCPTargetPlatform.values());

		return configComposite;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		for (ModelObject modelObject : objects) {
			if (modelObject instanceof DeliveryPackage) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackageRCPProduct prod = getModelObject()
				.getRCPProduct();
		// Without an RCP product the widgets are left as they are.
		if (prod == null)
			return;
		boolean selected = prod.hasSupportedPlatforms();
		specifyOSToggle.setSelected(selected);
		specifyOSToggle.updateEnablement();
		if (selected) {
			osCheckTableViewer.setCheckedElements(prod
					.getSupportedPlatforms().toArray());
		} else {
			osCheckTableViewer.setCheckedElements(new Object[0]);
		}
		// The order matters: checkErrors runs after the sync so a pending error overrides the
		// model-derived state, and validation then runs on the result. For example, a product with
		// no platforms plus a pending error forces the toggle on with nothing checked. Validation
		// then keeps the error and shows the decoration.
		checkErrors();
		validateRestrictOs();
	}

	/*
	 * While the missing platform error is pending, the toggle is shown as
	 * selected with no platform checked.
	 */
	public void checkErrors() {
		PendingErrors errors = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());
		if (errors.getErrors().containsKey(RCP_OS_MISSING)) {
			specifyOSToggle.setSelected(true);
			osCheckTableViewer.setCheckedElements(new Object[0]);
			osCheckTableViewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Returns false in one case only, when the toggle is on and no platform is checked. That case
	 * records the error and shows the decoration; every other case removes the error and hides the
	 * decoration.
	 */
	protected boolean validateRestrictOs() {
		PendingErrors errors = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());
		if (!specifyOSToggle.getSelection()) {
			errors.removeError(RCP_OS_MISSING);
			osError.hide();
			return true;
		} else if (osCheckTableViewer.getCheckedElements().length == 0) {
			errors.addError(RCP_OS_MISSING, "Must select at least one platform");
			showErrorDecorator(osError, "Must select at least one platform");
			return false;
		} else {
			errors.removeError(RCP_OS_MISSING);
			osError.hide();
			return true;
		}
	}

	/**
	 * Returns null, leaving the model untouched, when the toggle is off or when the last checked
	 * platform is unchecked. Otherwise it replaces the product's platforms with a TreeSet, which
	 * orders the enum values by their declaration order.
	 */
	private final class ApplyOSCheckStateChange implements
			IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage dp) {
			if (specifyOSToggle.getSelection()) {
				if (validateRestrictOs()) {
					SortedSet<DeliveryPackageRCPTargetPlatform> ats = new TreeSet<DeliveryPackageRCPTargetPlatform>();
					for (Object o : osCheckTableViewer.getCheckedElements()) {
						ats.add((DeliveryPackageRCPTargetPlatform) o);
					}
					dp.getRCPProduct().setSupportedPlatforms(ats);
					return new ModelObject[] { dp };
				} else {
					return null;
				}
			} else {
				// already turned off
				return null;
			}
		}
	}

	private final class ApplyOSToggleChange implements
			IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage dp) {
			if (specifyOSToggle.getSelection()) {
				SortedSet<DeliveryPackageRCPTargetPlatform> ats = new TreeSet<DeliveryPackageRCPTargetPlatform>();
				// Turning the restriction on checks every platform except MAC_32_CARBON by
				// default, before the check that at least one platform is checked.
				ats.addAll(Arrays.asList(DeliveryPackageRCPTargetPlatform
						.values()));
				ats.remove(DeliveryPackageRCPTargetPlatform.MAC_32_CARBON);
				osCheckTableViewer.setCheckedElements(ats.toArray());
				if (validateRestrictOs()) {
					dp.getRCPProduct().setSupportedPlatforms(ats);
					return new ModelObject[] { dp };
				} else {
					return null;
				}
			} else {
				// Turning the restriction off stores null rather than an empty set and unchecks
				// every row. Validation then removes any pending error, since the toggle now reads
				// unselected.
				dp.getRCPProduct().setSupportedPlatforms(null);
				osCheckTableViewer.setCheckedElements(new Object[0]);
				validateRestrictOs();
				return new ModelObject[] { dp };
			}
		}
	}

	/**
	 * Revalidates on every toggle click, so the error decoration updates whatever the applying
	 * listener returns.
	 */
	private class RestrictOSToggleSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			validateRestrictOs();
		}
	}
}
