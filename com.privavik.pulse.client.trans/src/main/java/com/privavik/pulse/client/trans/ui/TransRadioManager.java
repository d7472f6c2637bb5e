/*
 * Groups TransRadio buttons so that selecting one clears the others, even when they sit in
 * different parents. After each change it enables or disables each radio's tied controls to match
 * that radio's selection.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps one radio of a set selected, also across parents, and enables the controls tied to the
 * selected radio only.
 */
public class TransRadioManager {
	private final List<TransRadio> radios = new ArrayList<TransRadio>();
	private final Map<TransRadio, Control[]> enablementControls = new HashMap<TransRadio, Control[]>();

	public void addManagedRadio(final TransRadio radio) {
		radios.add(radio);
		// The getSelection check ignores Selection events in which this radio became unselected,
		// so only a newly selected radio drives setSelection.
		radio.addListener(SWT.Selection, e -> {
			if (radio.getSelection())
				setSelection(radio);
		});
	}

	public void setEnablementControls(TransRadio radio, Control[] controls) {
		enablementControls.put(radio, controls);
		// Applied at once so the new controls match the radio's current state.
		update();
	}

	public void setSelection(TransRadio selected) {
		// Disposed radios are skipped. A radio that is not in the list matches none, so passing it
		// clears all of them.
		for (TransRadio radio : radios)
			if (!radio.isDisposed())
				radio.setSelection(radio == selected);
		update();
	}

	private void update() {
		for (Map.Entry<TransRadio, Control[]> entry : enablementControls.entrySet())
			for (Control control : entry.getValue())
				if (!control.isDisposed())
					TransCompatibility.setControlEnabled(control, entry.getKey().getSelection());
	}
}
