/*
 * Decides at run time whether the user sees the preset choice page. Running backward, it steps
 * back past itself when a secondary package is being created, when there are no presets, or when
 * the single preset is assigned automatically. Running forward outside secondary creation, a lone
 * preset with no customizations is applied without asking. Any other non-empty preset set shows
 * the preset page and returns its outcome. In all other cases the sequence moves on.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.choice.ChooseOptionalSoftwareKeys;
import com.privavik.pulse.installer.module.ui.choice.ChooseOptionalSoftwarePresetPage;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class,
		IInstallerInstanceContext.class, IImagesContext.class,
		SoftwarePackContext.class })
@ConfigurationConsumer({ ChooseOptionalSoftwareKeys.class, ChoicePageKeys.class })
@ContextProvider(ISelectedOptionalSoftwareContext.class)
/**
 * A module that asks the user to select a preset to work off of
 * 
 */
public class ChooseDeliveryPackagePresetModule extends Module {

	// Going backward with several presets, or with one preset that has customizations, falls
	// through to the second branch, so the page is shown again.
	public SequenceResult run(RunDirection runDirection) {
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		IInstallerInstanceContext installerInstanceContext = getContextProvider()
				.getContext(IInstallerInstanceContext.class);

		SoftwarePackContext softwarePackContext = getContextProvider()
				.getContext(SoftwarePackContext.class);

		MOptionalSoftware optionalSoftware = installerInstanceContext
				.getInstallerInstance().getOptionalSoftware();

		// if there are no presets, we should skip over
		if ((runDirection == RunDirection.BACKWARD)
				&& (softwarePackContext.isCreateSecondary()
						|| !hasOptionalSoftwareToDisplay(optionalSoftware) 
						|| isAutoAssignedPreset(optionalSoftware))
					)
			return SequenceResult.createBack();

		// we have presets to display...
		else if (hasOptionalSoftwareToDisplay(optionalSoftware)
				&& !softwarePackContext.isCreateSecondary()) {
			if (isAutoAssignedPreset(optionalSoftware)) {
				MPreset preset = optionalSoftware.getPresets().iterator()
						.next();
				// The preset is set with the FORCE reset option, and the selection is marked as
				// not customized, since the user made no choice here.
				getContextProvider()
						.getContext(ISelectedOptionalSoftwareContext.class)
						.setPreset(preset,
								ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.FORCE);
				getContextProvider()
						.getContext(ISelectedOptionalSoftwareContext.class)
						.setCustomized(false);
				return SequenceResult.createNext();
			} else if (null != optionalSoftware.getPresets()
					&& !optionalSoftware.getPresets().isEmpty()) {
				ChooseOptionalSoftwarePresetPage page = new ChooseOptionalSoftwarePresetPage(
						optionalSoftware);
				container.showPage(page);
				// The page's outcome, taken from waitForModule, becomes this module's result.
				return container.waitForModule();
			}
		}
				
		// Reached going forward when there are no presets or while a secondary package is being
		// created; the page is skipped.
		return SequenceResult.createNext();
	}

	// True only for non-null optional software with a non-empty preset collection.
	private boolean hasOptionalSoftwareToDisplay(
			MOptionalSoftware optionalSoftware) {
		if (optionalSoftware == null) {
			return false;
		}
		if (optionalSoftware.getPresets() != null
				&& !optionalSoftware.getPresets().isEmpty()) {
			return true;
		}
		return false;
	}
	
	// True only when there is exactly one preset and its customizations are null; one preset with
	// customizations, or two presets, gives false. Callers reach it only with non-null optional
	// software, because the short-circuit in run stops first at a false
	// hasOptionalSoftwareToDisplay.
	private boolean isAutoAssignedPreset(MOptionalSoftware optionalSoftware) {
		if(optionalSoftware.getPresets()!=null && optionalSoftware.getPresets().size()==1) {
			if(optionalSoftware.getPresets().iterator().next().getCustomizations()==null)
				return true;
			else
				return false;
		}
		return false;
	}
}
