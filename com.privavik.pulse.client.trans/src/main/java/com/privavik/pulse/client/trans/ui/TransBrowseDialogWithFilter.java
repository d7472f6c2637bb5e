/*
 * Shows a labelled list of items under a search field and narrows the list, case-insensitively, to
 * labels containing the typed text. createDialogArea builds the label, filter and list, restores
 * the last filter text for the same settings key from a static map shared by every instance, and
 * fills the list. Each edit of the filter stores its text and refills the list. The shown list
 * mirrors the SWT list row for row, so okPressed maps the selected index back to an item, whether
 * the user pressed OK or double-clicked a row.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to pick one of a set of items, with a filter field above the list. The filter text is
 * kept per filter settings key while the program runs.
 */
public abstract class TransBrowseDialogWithFilter<T> extends TransDialog {
	/**
	 * Static, so a filter typed in one dialog is restored in the next dialog opened with the same
	 * key.
	 */
	private static final Map<String, String> FILTERS = new HashMap<String, String>();

	private final String title;
	private final String message;
	private final String emptyMessage;
	private final java.util.List<T> items;
	private final String filterSettingsKey;
	/**
	 * Items currently in the list widget, in the same order, so an index into the list is also an
	 * index here.
	 */
	private final java.util.List<T> shown = new ArrayList<T>();
	private List list;
	private T selectedObject;

	public TransBrowseDialogWithFilter(ITransDialogBrandingProvider branding, Shell parentShell, String title,
			String message, String emptyMessage, Collection<T> items, String filterSettingsKey) {
		super(branding, parentShell);
		this.title = title;
		this.message = message;
		this.emptyMessage = emptyMessage;
		// Copied, so later changes to the caller's collection do not alter the dialog.
		this.items = new ArrayList<T>(items);
		this.filterSettingsKey = filterSettingsKey;
	}

	public abstract String getTextLabel(T item);

	public T getSelectedObject() {
		return selectedObject;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		TransComposite composite = new TransComposite("browsedialog", getBranding(), parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		TransLabel label = new TransLabel(getBranding(), composite, SWT.WRAP);
		// The empty message replaces the normal one only when there are no items and an empty
		// message was given.
		label.setText(items.isEmpty() && emptyMessage != null ? emptyMessage : message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final TransSearchText filter = new TransSearchText("filter", getBranding(), composite, "");
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		list = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = convertHeightInCharsToPixels(12);
		data.widthHint = convertWidthInCharsToPixels(60);
		list.setLayoutData(data);
		// A double-click or Enter on a row accepts the dialog the same way OK does.
		list.addListener(SWT.DefaultSelection, e -> okPressed());
		filter.addModifyListener(e -> {
			FILTERS.put(filterSettingsKey, filter.getText());
			fill(filter.getText());
		});
		String last = FILTERS.get(filterSettingsKey);
		filter.setText(last == null ? "" : last);
		// Called directly, so the list is filled even if setting the text did not notify the
		// modify listener.
		fill(filter.getText());
		return composite;
	}

	private void fill(String filter) {
		// Both sides are lowercased, so "Net" matches "network"; an empty filter matches every
		// item whose label is not null.
		String lower = filter.toLowerCase();
		shown.clear();
		list.removeAll();
		for (T item : items) {
			String text = getTextLabel(item);
			// Items whose label is null are never listed.
			if (text != null && text.toLowerCase().contains(lower)) {
				shown.add(item);
				list.add(text);
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				TransMessageDialog.label(getDialogBranding().getOKButtonLabel(), IDialogConstants.OK_LABEL), true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				TransMessageDialog.label(getDialogBranding().getCancelButtonLabel(), IDialogConstants.CANCEL_LABEL), false);
	}

	@Override
	protected void okPressed() {
		int index = list.getSelectionIndex();
		// With no row selected the result is null, and the dialog still closes as accepted.
		selectedObject = index < 0 ? null : shown.get(index);
		super.okPressed();
	}
}
