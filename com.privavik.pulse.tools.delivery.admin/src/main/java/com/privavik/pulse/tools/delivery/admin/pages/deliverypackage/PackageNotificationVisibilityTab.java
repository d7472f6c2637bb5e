/*
 * Edits one delivery package notification's display interval, delayed-display flag and scope
 * through SWT controls. createControls builds the widgets and registers each input control with
 * parentSection.addApplyingSelectionListener, pairing it with an inner IApplyModelChanges class.
 * That class writes the control's state into the notification that parentSection.getNotification()
 * returns. populate copies that notification back into the controls. limitDisplayUpdateEnablement
 * keeps the frequency and limit controls enabled only while periodic display is checked.
 * createControls must run before populate, clearFields or setEnabled, because those use the widget
 * fields it assigns.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransRadioManager;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationFrequency;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationScope;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class PackageNotificationVisibilityTab extends
		PackageNotificationsTabComposite {

	private TransComposite composite;

	private final PackageNotificationsDetailsSection parentSection;

	private final IAdminDashboard dashboard;

	private TransComposite limitDisplayComposite;
	private TransComposite notificationScopeComposite;

	private ComboViewer frequencyViewer;

	private TransComposite frequencyComposite;

	private TransCheckbox enableRepeatingCheck;

	private TransCheckbox delayedDisplayCheck;

	private Spinner limitDisplaysSppiner;

	private TransCheckbox limitDisplaysCheck;

	private TransLabel limitDisplayEndLabel;

	private TransLabel frequencyLabel;

	private TransRadioManager showScopeManager;

	private TransRadio workspaceScopeRadio;

	private TransRadio installScopeRadio;

	/**
	 * Assigned only when Platform.getOS() is "macosx" and the lookup does not throw; otherwise it
	 * stays null when passed to TransCompatibility.setControlEnabled, together with
	 * comboForeground.
	 */
	private Color gray;

	private Color comboForeground;

	/**
	 * @wbp.parser.constructor
	 */
	public PackageNotificationVisibilityTab(String type,
			PackageNotificationsDetailsSection parentSection,
			IAdminDashboard dashboard) {
		super(type);
		this.parentSection = parentSection;
		this.dashboard = dashboard;
	}

	/**
	 * Children are created in display order because the one-column layout below stacks them top to
	 * bottom: interval header, repeating checkbox, frequency row, limit row, presentation header,
	 * delayed checkbox, scope header and scope radios.
	 */
	public void createControls(Composite parent,
			ITransBackgroundContributor backgroundContributor) {
		composite = new TransComposite("visibilitycomposite",
				dashboard.getBranding(), parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setBackgroundContributor(backgroundContributor);
		// The default GridLayout has one column, so every direct child takes its own row; the
		// nested composites set their own column counts.
		GridLayout generalLayout = new GridLayout();
		generalLayout.horizontalSpacing = 11;
		composite.setLayout(generalLayout);
		{
			TransHeaderWithActions firstHeader = new TransHeaderWithActions(
					"firstheader", dashboard.getBranding(), composite, true);
			firstHeader.setBackgroundContributor(backgroundContributor);
			firstHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			firstHeader.setText("Configure Display Interval");
		}

		enableRepeatingCheck = new TransCheckbox("enablerepeatingcheck",
				dashboard.getBranding(), composite);
		enableRepeatingCheck.setBackgroundContributor(backgroundContributor);
		enableRepeatingCheck.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));
		enableRepeatingCheck.setText("Enable periodic display of this message");
		// ApplyEnableRepeatingChange turns this checkbox into creating, flagging or dropping the
		// notification's display interval.
		parentSection.addApplyingSelectionListener(
				enableRepeatingCheck,
				new ApplyEnableRepeatingChange());

		frequencyComposite = new TransComposite("frequencycomposite",
				dashboard.getBranding(), composite);
		frequencyComposite.setBackgroundContributor(backgroundContributor);
		GridData frequencyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The indent sets the frequency row, the limit row and the scope radios below apart from
		// their checkbox or header.
		frequencyData.horizontalIndent = 10;
		frequencyComposite.setLayoutData(frequencyData);
		frequencyComposite.setLayout(new GridLayout(2, false));

		frequencyLabel = new TransLabel(dashboard.getBranding(), frequencyComposite);
		frequencyLabel.setBackgroundContributor(backgroundContributor);
		frequencyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));
		frequencyLabel.setText("Display Interval:");

		frequencyViewer = new ComboViewer(frequencyComposite);
		frequencyViewer.getCombo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		frequencyViewer
				.setLabelProvider(new PackageNotificationFrequencyLabelProvider());
		frequencyViewer.setContentProvider(new ArrayContentProvider());
		// The input is every DeliveryPackageNotificationFrequency constant in declaration order,
		// and the label provider shows each one's name.
		frequencyViewer.setInput(DeliveryPackageNotificationFrequency.values());

		TransCompatibility.setupControl(frequencyViewer.getCombo());

		// Any Throwable from the color lookups is swallowed, so gray and comboForeground may stay
		// null even on this platform.
		if ("macosx".equals(Platform.getOS())) {
			try {
				gray = TransCompatibility.getManagedColor(frequencyViewer.getCombo(), 90, 90, 90);
				comboForeground = TransCompatibility.getForeGroundColor(frequencyViewer.getControl());
			} catch (Throwable t) {
			}
		}
		
		parentSection.addApplyingSelectionListener(
				frequencyViewer,
				new ApplyFrequencyChange());

		limitDisplayComposite = new TransComposite("limitdisplaycomposite",
				dashboard.getBranding(), composite);
		limitDisplayComposite.setBackgroundContributor(backgroundContributor);
		GridData limitDisplayData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		limitDisplayData.horizontalIndent=10;
		limitDisplayComposite.setLayoutData(limitDisplayData);
		// Three columns put checkbox, spinner and end label on one line so they read as "Only show
		// N times".
		limitDisplayComposite.setLayout(new GridLayout(3, false));

		limitDisplaysCheck = new TransCheckbox("limitdisplaycheck",
				dashboard.getBranding(), limitDisplayComposite);
		limitDisplaysCheck.setBackgroundContributor(backgroundContributor);
		limitDisplaysCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		limitDisplaysCheck.setText("Only show ");
		parentSection.addApplyingSelectionListener(
				limitDisplaysCheck,
				new ApplyLimitNumberOfDisplaysChange());

		// READ_ONLY lets the value change only through the arrows, so it stays within the 1 to 100
		// range set below.
		limitDisplaysSppiner = new Spinner(limitDisplayComposite, SWT.READ_ONLY
				| SWT.BORDER);
		limitDisplaysSppiner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		limitDisplaysSppiner.setMinimum(1);
		limitDisplaysSppiner.setIncrement(1);
		limitDisplaysSppiner.setMaximum(100);
		TransCompatibility.setupControl(limitDisplaysSppiner);
		parentSection.addApplyingSelectionListener(
				limitDisplaysSppiner,
				new ApplyNumberOfDisplaysChange());

		limitDisplayEndLabel = new TransLabel(dashboard.getBranding(),
				limitDisplayComposite);
		limitDisplayEndLabel.setBackgroundContributor(backgroundContributor);
		limitDisplayEndLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		limitDisplayEndLabel.setText(" times");
		
		{
			TransHeaderWithActions firstHeader = new TransHeaderWithActions(
					"firstheader", dashboard.getBranding(), composite, true);
			firstHeader.setBackgroundContributor(backgroundContributor);
			firstHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			firstHeader.setText("Presentation Options");
		}
		
		
		delayedDisplayCheck = new TransCheckbox("delayeddisplaycheck",
				dashboard.getBranding(), composite);
		delayedDisplayCheck.setBackgroundContributor(backgroundContributor);
		delayedDisplayCheck.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));
		delayedDisplayCheck
				.setText("Delay display a few minutes for new workspaces");
		parentSection.addApplyingSelectionListener(delayedDisplayCheck,
				new ApplyDelayedDisplayChange());
		
		{
			TransHeaderWithActions firstHeader = new TransHeaderWithActions(
					"firstheader", dashboard.getBranding(), composite, true);
			firstHeader.setBackgroundContributor(backgroundContributor);
			firstHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			firstHeader.setText("Configure Notification Scope");
		}

		notificationScopeComposite = new TransComposite("limitdisplaycomposite",
				dashboard.getBranding(), composite);
		notificationScopeComposite.setBackgroundContributor(backgroundContributor);
		GridData notificationScopeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		notificationScopeData.horizontalIndent=10;
		notificationScopeComposite.setLayoutData(notificationScopeData);
		notificationScopeComposite.setLayout(new GridLayout(1,
				false));

		showScopeManager = new TransRadioManager();
		
		workspaceScopeRadio = new TransRadio("workspacescoperadio",dashboard.getBranding(), notificationScopeComposite);
		workspaceScopeRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		workspaceScopeRadio.setBackgroundContributor(backgroundContributor);
		workspaceScopeRadio.setText("Show once per workspace");
		showScopeManager.addManagedRadio(workspaceScopeRadio);
		parentSection.addApplyingSelectionListener(workspaceScopeRadio, new ApplyWorkspaceScopeDisplayChange());
		installScopeRadio = new TransRadio("installscoperadio",dashboard.getBranding(), notificationScopeComposite);
		installScopeRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));		
		installScopeRadio.setBackgroundContributor(backgroundContributor);
		installScopeRadio.setText("Show once per install");
		showScopeManager.addManagedRadio(installScopeRadio);
		parentSection.addApplyingSelectionListener(installScopeRadio, new ApplyInstallScopeDisplayChange());
	}

	public Control getControl() {
		return composite;
	}

	/**
	 * Returns without touching any control when there is no current notification, so the previous
	 * values stay visible.
	 */
	public void populate() {
		DeliveryPackageNotification notification = parentSection
				.getNotification();
		if (notification == null) {
			return;
		}
		delayedDisplayCheck.setSelection(notification.isDelayedDisplay());		
		DeliveryPackageNotificationDisplayInterval displayInterval = notification
				.getDisplayInterval();
		// With no interval, the controls show DAILY, no limit and a count of 1, the same defaults
		// ApplyEnableRepeatingChange creates and later treats as droppable.
		if (displayInterval == null) {
			enableRepeatingCheck.setSelection(false);
			limitDisplaysCheck.setSelection(false);
			limitDisplaysSppiner.setSelection(1);
			frequencyViewer.setSelection(new StructuredSelection(DeliveryPackageNotificationFrequency.DAILY));
		} else {
			// An interval that exists but carries a disabled flag keeps its settings on screen
			// with periodic display unchecked.
			enableRepeatingCheck.setSelection(!displayInterval.hasDisabled());
			limitDisplaysCheck.setSelection(displayInterval.isLimitDisplays());
			limitDisplaysSppiner
					.setSelection(displayInterval.getNumberOfDisplays());
			frequencyViewer.setSelection(new StructuredSelection(displayInterval.getFrequency()));
		}
		// A null scope leaves both radios unselected, since equals fails for each constant.
		DeliveryPackageNotificationScope scope = notification.getScope();
		workspaceScopeRadio.setSelection(DeliveryPackageNotificationScope.WORKSPACE.equals(scope));
		installScopeRadio.setSelection(DeliveryPackageNotificationScope.INSTALL.equals(scope));
		// Runs after all selections are set, because enablement reads the checkbox states just
		// assigned.
		limitDisplayUpdateEnablement();
	}

	public void checkErrors() {

	}

	public void validate() {

	}

	/**
	 * Resets interval and delayed-display controls to the defaults and disables the frequency and
	 * limit controls; the scope radios, frequencyLabel and limitDisplayEndLabel are left
	 * unchanged.
	 */
	public void clearFields() {
		enableRepeatingCheck.setSelection(false);
		frequencyViewer.setSelection(new StructuredSelection(DeliveryPackageNotificationFrequency.DAILY));
		TransCompatibility.setControlEnabled(frequencyViewer.getCombo(), gray, comboForeground, false);

		limitDisplaysCheck.setSelection(false);
		limitDisplaysCheck.setEnabled(false);

		limitDisplaysSppiner.setSelection(1);
		limitDisplaysSppiner.setEnabled(false);

		delayedDisplayCheck.setSelection(false);

	}

	/**
	 * Each dependent control is ANDed with the repeating checkbox, so false disables everything
	 * while true re-enables only what periodic display allows. Example: enabled true with
	 * repeating unchecked leaves the limit checkbox, spinner, end label and combo disabled, while
	 * the delayed checkbox and both radios become enabled. frequencyLabel is not changed here.
	 */
	public void setEnabled(boolean enabled) {
		enableRepeatingCheck.setEnabled(enabled);
		limitDisplaysCheck.setEnabled(enableRepeatingCheck.getSelection()
				&& enabled);
		// The spinner also needs the limit checkbox, so an enabled tab with limit unchecked keeps
		// it disabled.
		limitDisplaysSppiner.setEnabled(enableRepeatingCheck.getSelection()
				&& limitDisplaysCheck.getSelection() && enabled);
		limitDisplayEndLabel.setEnabled(enableRepeatingCheck.getSelection()
				&& enabled);
		TransCompatibility.setControlEnabled(frequencyViewer.getCombo(), gray, comboForeground, enableRepeatingCheck.getSelection() && enabled);
		delayedDisplayCheck.setEnabled(enabled);
		workspaceScopeRadio.setEnabled(enabled);
		installScopeRadio.setEnabled(enabled);
	}

	/**
	 * Unlike setEnabled, this ignores any tab-wide enabled state and derives enablement only from
	 * the checkbox selections.
	 */
	private void limitDisplayUpdateEnablement() {
		limitDisplaysCheck.setEnabled(enableRepeatingCheck.getSelection());
		limitDisplaysSppiner.setEnabled(enableRepeatingCheck.getSelection()
				&& limitDisplaysCheck.getSelection());
		limitDisplayEndLabel.setEnabled(enableRepeatingCheck.getSelection());
		frequencyLabel.setEnabled(enableRepeatingCheck.getSelection());
		// The combo is greyed through TransCompatibility with the colors fetched in createControls
		// whenever periodic display is unchecked.
		TransCompatibility.setControlEnabled(frequencyViewer.getCombo(), gray, comboForeground, enableRepeatingCheck.getSelection() && enableRepeatingCheck.getSelection());
	}

	/**
	 * Shows getName for frequency constants and an empty string for any other element.
	 */
	private class PackageNotificationFrequencyLabelProvider extends
			LabelProvider {

		@Override
		public String getText(Object element) {
			String value = "";
			if (element instanceof DeliveryPackageNotificationFrequency) {
				return ((DeliveryPackageNotificationFrequency) element)
						.getName();
			}
			return value;
		}

	}

	/**
	 * When checked, reuses the existing interval or creates one with DAILY and 1 display, then
	 * clears its disabled flag. When unchecked, an interval holding only defaults is removed.
	 * Otherwise the interval is kept and flagged with a FlagValue so its settings come back on
	 * re-check. Example: limit on with 5 displays, unchecked, keeps 5 and sets the flag; checking
	 * again clears the flag and restores 5.
	 */
	private class ApplyEnableRepeatingChange implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			// The notification is dereferenced without a null check, so a current notification
			// must exist when this runs.
			DeliveryPackageNotificationDisplayInterval displayInterval = parentSection
					.getNotification().getDisplayInterval();
			if (enableRepeatingCheck.getSelection()) {
				if (displayInterval == null) {
					displayInterval = new DeliveryPackageNotificationDisplayInterval();
					displayInterval
							.setFrequency(DeliveryPackageNotificationFrequency.DAILY);
					displayInterval.setNumberOfDisplays(1);
				} 
				displayInterval.setDisabled(null);
				parentSection.getNotification().setDisplayInterval(displayInterval);
			} else {
				if (displayInterval == null) {
					// Returning null reports nothing to apply and also skips the enablement
					// refresh at the end.
					return null;
				} else {
					// The three tests match exactly the defaults created above, so dropping the
					// interval loses no user setting.
					if ((displayInterval.getFrequency() == DeliveryPackageNotificationFrequency.DAILY) &&
						!displayInterval.isLimitDisplays() &&
						displayInterval.getNumberOfDisplays() == 1) {
						
						// interval only holds default values, so drop it
						parentSection.getNotification().setDisplayInterval(null);
					} else {
						displayInterval.setDisabled(new FlagValue());
					
						parentSection.getNotification().setDisplayInterval(displayInterval);					
					}
				}
			}
			// Refreshes enablement so the frequency and limit controls follow the new checkbox
			// state.
			limitDisplayUpdateEnablement();
			return new ModelObject[] { model };
		}

	}

	/**
	 * Stores the limit flag on the existing interval; with no interval it returns null and changes
	 * nothing.
	 */
	private class ApplyLimitNumberOfDisplaysChange implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			DeliveryPackageNotificationDisplayInterval displayInterval = parentSection
					.getNotification().getDisplayInterval();
			if (displayInterval == null) {
				return null;
			}
			boolean limit = limitDisplaysCheck.getSelection();
			displayInterval.setLimitDisplays(limit);
			// Only the spinner is toggled here, because the limit checkbox is enabled only while
			// periodic display is already on.
			limitDisplaysSppiner.setEnabled(limit);
			return new ModelObject[] { model };
		}

	}

	/**
	 * Copies the combo's first selected frequency into the interval, or returns null when there is
	 * no interval.
	 */
	private class ApplyFrequencyChange implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			DeliveryPackageNotificationDisplayInterval displayInterval = parentSection
					.getNotification().getDisplayInterval();
			if (displayInterval == null) {
				return null;
			}
			// An empty selection makes getFirstElement return null, and that null is stored as the
			// frequency.
			displayInterval
					.setFrequency((DeliveryPackageNotificationFrequency) ((IStructuredSelection) frequencyViewer
							.getSelection()).getFirstElement());
			return new ModelObject[] { model };
		}

	}

	/**
	 * Stores the spinner value, always between 1 and 100, as the display count; a missing interval
	 * yields null.
	 */
	private class ApplyNumberOfDisplaysChange implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			DeliveryPackageNotificationDisplayInterval displayInterval = parentSection
					.getNotification().getDisplayInterval();
			if (displayInterval == null) {
				return null;
			}
			displayInterval.setNumberOfDisplays(limitDisplaysSppiner
					.getSelection());
			return new ModelObject[] { model };
		}

	}
	
	/**
	 * Writes the checkbox state straight to the notification; no interval is needed for this
	 * setting.
	 */
	private class ApplyDelayedDisplayChange implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			parentSection.getNotification().setDelayedDisplay(
					delayedDisplayCheck.getSelection());
			return new ModelObject[] { model };
		}

	}
	
	/**
	 * Sets WORKSPACE scope whenever this radio's selection listener fires, without reading the
	 * radio's state.
	 */
	private class ApplyWorkspaceScopeDisplayChange
	implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			parentSection.getNotification().setScope(DeliveryPackageNotificationScope.WORKSPACE);
			return new ModelObject[] { model };
		}

	}

	/**
	 * Sets INSTALL scope whenever this radio's selection listener fires, without reading the
	 * radio's state.
	 */
	private class ApplyInstallScopeDisplayChange
	implements
	IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage model) {
			parentSection.getNotification().setScope(DeliveryPackageNotificationScope.INSTALL);
			return new ModelObject[] { model };
		}

	}
	
	

}
