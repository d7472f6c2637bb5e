/*
 * Draws one radio button per preset of the given optional software and writes the picked preset
 * back to the shared selection context when the user goes forward. createBodyContents reads the
 * stored preset from ISelectedOptionalSoftwareContext to preselect a radio. Each radio's listener
 * updates the chosen field. goForward stores chosen with a reset mode that depends on whether it
 * differs from what was stored.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.module.SequenceResult;

import java.text.MessageFormat;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Lets the user pick one of the presets of the optional software; the preset's software becomes
 * the selection.
 */
public class ChooseOptionalSoftwarePresetPage extends TitledContentPage {

	private final MOptionalSoftware optionalSoftware;
	private MPreset chosen;

	public ChooseOptionalSoftwarePresetPage(MOptionalSoftware optionalSoftware) {
		super(ChoicePageKeys.TITLE);
		this.optionalSoftware = optionalSoftware;
	}

	@Override
	protected void createBodyContents(Composite body) {
		TransLabel message = getToolkit().createLocalizedMessageLabel(body, ChoicePageKeys.MESSAGE);
		if (message != null) {
			getToolkit().adjustForFullWidth(message);
		}
		ISelectedOptionalSoftwareContext selection = InstallerContextProvider.frameworkContext(getContextProvider(),
				ISelectedOptionalSoftwareContext.class);
		String format = InstallerContextProvider.frameworkContext(getContextProvider(), IConfigurationContext.class).get(
				ChooseOptionalSoftwareKeys.PRESET);
		// With no preset stored yet, the first preset in the list is preselected.
		chosen = selection.getPreset() != null ? selection.getPreset() : optionalSoftware.getPresets().get(0);
		int number = 0;
		for (final MPreset preset : optionalSoftware.getPresets()) {
			StringBuilder software = new StringBuilder();
			if (preset.getSoftware() != null) {
				for (MPresetSoftware s : preset.getSoftware()) {
					software.append(software.length() == 0 ? "" : ", ").append(s.getId());
				}
			}
			number++;
			// The configured format gets the 1-based number as {0} and the comma-joined ids as
			// {1}; e.g. ids a and b in the second preset with format "{0}: {1}" give "2: a, b".
			// Without a format only the ids are shown.
			String text = format == null ? software.toString() : MessageFormat.format(format, number, software);
			final TransRadio radio = getToolkit().createDirectRadio("preset" + number, body, text);
			// Identity comparison: the stored preset must be the same object as one in the list
			// for its radio to start selected.
			radio.setSelection(preset == chosen);
			radio.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT also fires selection on the radio being deselected; only the one that
					// became selected updates chosen.
					if (radio.getSelection()) {
						chosen = preset;
					}
				}
			});
		}
	}

	@Override
	public SequenceResult goForward() {
		ISelectedOptionalSoftwareContext selection = InstallerContextProvider.frameworkContext(getContextProvider(),
				ISelectedOptionalSoftwareContext.class);
		// Storing the same preset again passes KEEP_CUSTOMIZED and a different one passes FORCE,
		// so the context can tell whether the choice changed.
		selection.setPreset(chosen, chosen == selection.getPreset() ? ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.KEEP_CUSTOMIZED
				: ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.FORCE);
		return SequenceResult.createNext();
	}
}
