package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesReadOnlyAccessControl;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Details of the delivery group selected in the master section: its name, web address and
 * description, edited in place. A field that breaks a rule (required, unique, valid web address,
 * not reserved) shows its error and records it in the group's pending errors; the model keeps
 * the rejected value so that the commit check refuses it.
 */
public class DeliveryGroupDetailsSection extends ConsoleVersionedModelObjectSection<DeliveryGroup> implements
		ISelectionChangedListener {

	public static final String DELIVERY_GROUP_NAME_ERROR = "delivery.group.name.error"; //$NON-NLS-1$
	public static final String DELIVERY_GROUP_WEB_ADDRESS_ERROR = "delivery.group.web.address.error"; //$NON-NLS-1$
	public static final String DELIVERY_GROUP_DESCRIPTION_ERROR = "delivery.group.description.error"; //$NON-NLS-1$

	private static final String[] SECTION_ERRORS = { DELIVERY_GROUP_NAME_ERROR, DELIVERY_GROUP_WEB_ADDRESS_ERROR,
			DELIVERY_GROUP_DESCRIPTION_ERROR };

	private final PoliciesMasterSection masterSection;
	private TransGroup group;
	private TransText nameText;
	private TransText webAddressText;
	private TransText descriptionText;
	private ControlDecoration nameError;
	private ControlDecoration webAddressError;
	private ControlDecoration descriptionError;

	public DeliveryGroupDetailsSection(IAdminDashboard dashboard, PoliciesMasterSection masterSection) {
		super(dashboard);
		this.masterSection = masterSection;
		masterSection.addSelectionChangedListener(this);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		ITransBrandingProvider branding = getDashboard().getBranding();
		group = new TransGroup("deliverygroupdetailsgroup", branding, parent); //$NON-NLS-1$
		group.setAccessControl(new PoliciesReadOnlyAccessControl());
		group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(2, false)));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		group.setText(getDashboard().getConfiguration().get(DeliveryGroupKeys.DETAILS_GROUP));

		nameText = createText("deliverygroupname", DeliveryGroupKeys.NAME_LABEL, SWT.SINGLE | SWT.BORDER); //$NON-NLS-1$
		nameError = new ControlDecoration(nameText, SWT.TOP | SWT.LEFT);
		nameError.hide();
		addApplyingModifyListener(nameText, new ApplyNameChange());

		webAddressText = createText("deliverygroupwebaddress", DeliveryGroupKeys.WEB_ADDRESS_LABEL, SWT.SINGLE | SWT.BORDER); //$NON-NLS-1$
		webAddressError = new ControlDecoration(webAddressText, SWT.TOP | SWT.LEFT);
		webAddressError.hide();
		addApplyingModifyListener(webAddressText, new ApplyWebAddressChange());

		descriptionText = createText("deliverygroupdescription", DeliveryGroupKeys.DESCRIPTION_LABEL, //$NON-NLS-1$
				TransText.getStyleConstantsForAutoWrapWithScrolling());
		((GridData) descriptionText.getLayoutData()).heightHint = 60;
		descriptionError = new ControlDecoration(descriptionText, SWT.TOP | SWT.LEFT);
		descriptionError.hide();
		addApplyingModifyListener(descriptionText, new ApplyDescriptionChange());
		return group;
	}

	private TransText createText(String name, TextKey labelKey, int style) {
		TransLabel label = new TransLabel(getDashboard().getBranding(), group);
		label.setText(getDashboard().getConfiguration().get(labelKey));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		label.setBackgroundContributor(group);
		TransText text = new TransText(name, getDashboard().getBranding(), group, style);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.horizontalIndent = 6;
		text.setLayoutData(data);
		return text;
	}

	public Control getControl() {
		return group;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		if (selection.isEmpty() || !(selection.getFirstElement() instanceof DeliveryGroup)) {
			return;
		}
		setModelObject((DeliveryGroup) selection.getFirstElement());
	}

	/**
	 * Shows the model's values again when the page comes to the top.
	 */
	public void aboutToShow() {
		if (getModelObject() != null) {
			updateFromModel();
		}
	}

	public void updateUI() {
		aboutToShow();
		group.layout(true, true);
	}

	@Override
	protected void modelChanged() {
		DeliveryGroup deliveryGroup = getModelObject();
		if (deliveryGroup == null || group == null || group.isDisposed()) {
			return;
		}
		nameText.setText(ensureNotNull(deliveryGroup.getName()));
		webAddressText.setText(ensureNotNull(deliveryGroup.getWebAddress()));
		descriptionText.setText(ensureNotNull(deliveryGroup.getDescription()));
		validateName(deliveryGroup.getName());
		validateWebAddress(deliveryGroup.getWebAddress());
		validateDescription(deliveryGroup.getDescription());
	}

	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		for (ModelObject updated : updatedObjects) {
			if (updated instanceof DeliveryGroup) {
				modelChanged();
				return;
			}
		}
	}

	private PendingErrors errors() {
		return getModelObject().getDecorator(PendingErrors.class, getModelObject());
	}

	private void setError(String errorId, ControlDecoration decoration, String message) {
		if (message == null) {
			errors().removeError(errorId);
		} else {
			errors().addError(errorId, message);
		}
		showErrorDecorator(decoration, message);
		setGroupError(errors(), group, SECTION_ERRORS);
	}

	private void validateName(String name) {
		String message = null;
		if (name == null || name.trim().length() == 0) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.TITLE_GROUP_ERROR_NAME_REQUIRED);
		} else if (!AdminConsoleRoot.getRoot().isDeliveryGroupNameUnique(name.trim(), getModelObject())) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.TITLE_GROUP_ERROR_NAME_NOT_UNIQUE);
		}
		setError(DELIVERY_GROUP_NAME_ERROR, nameError, message);
	}

	private void validateWebAddress(String webAddress) {
		String message = null;
		if (webAddress == null || webAddress.length() == 0) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_REQUIRED);
		} else if (!AdminConsoleRoot.getRoot().isDeliveryGroupWebAddressUnique(webAddress, getModelObject())) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_NOT_UNIQUE);
		} else if (!AdminConsoleRoot.getRoot().isWebAddressValid(webAddress)) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_NOT_VALID);
		} else if (AdminConsoleRoot.getRoot().isWebAddressReserved(webAddress)) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_RESERVED);
		}
		setError(DELIVERY_GROUP_WEB_ADDRESS_ERROR, webAddressError, message);
	}

	private void validateDescription(String description) {
		String message = null;
		if (description == null || description.trim().length() == 0) {
			message = getDashboard().getConfiguration().get(DeliveryGroupKeys.TITLE_GROUP_ERROR_DESCRIPTION_REQUIRED);
		}
		setError(DELIVERY_GROUP_DESCRIPTION_ERROR, descriptionError, message);
	}

	/**
	 * The list of the master section shows names, so it is refreshed after a rename.
	 */
	private final class ApplyNameChange implements IApplyModelChanges<DeliveryGroup> {
		public ModelObject[] apply(DeliveryGroup deliveryGroup) {
			deliveryGroup.setName(nameText.getText().trim());
			validateName(deliveryGroup.getName());
			masterSection.getPoliciesViewer().refresh(deliveryGroup);
			return new ModelObject[] { deliveryGroup };
		}
	}

	private final class ApplyWebAddressChange implements IApplyModelChanges<DeliveryGroup> {
		public ModelObject[] apply(DeliveryGroup deliveryGroup) {
			deliveryGroup.setWebAddress(webAddressText.getText().trim());
			validateWebAddress(deliveryGroup.getWebAddress());
			return new ModelObject[] { deliveryGroup };
		}
	}

	private final class ApplyDescriptionChange implements IApplyModelChanges<DeliveryGroup> {
		public ModelObject[] apply(DeliveryGroup deliveryGroup) {
			deliveryGroup.setDescription(descriptionText.getText());
			validateDescription(deliveryGroup.getDescription());
			return new ModelObject[] { deliveryGroup };
		}
	}
}
