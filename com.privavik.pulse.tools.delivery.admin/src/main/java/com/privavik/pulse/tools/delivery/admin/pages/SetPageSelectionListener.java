/*
 * SWT selection listener that brings the page registered under pageKey to the top of its stacked
 * parent page each time the widget is selected.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class SetPageSelectionListener extends SelectionAdapter {
	private final Object pageKey;
	private StackParentDetailsPage<? extends ModelObject> stackPage;

	public SetPageSelectionListener(Object pageKey, StackParentDetailsPage<? extends ModelObject> stackPage) {
		this.pageKey = pageKey;
		this.stackPage = stackPage;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		stackPage.setTopPage(pageKey);
	}
}
