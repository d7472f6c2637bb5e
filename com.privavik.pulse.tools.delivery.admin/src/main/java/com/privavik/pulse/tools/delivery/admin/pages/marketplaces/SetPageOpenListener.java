/*
 * Reacts to an open event on a marketplace list by handing the selected marketplace to a child
 * page in a page stack. It looks up the child by pageKey, sets its model object, then raises it to
 * the top. Setting the model before raising means the page shows the new marketplace when it
 * appears.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;

public class SetPageOpenListener<E extends ModelObject> implements IOpenListener {
	private final Object pageKey;
	private final StackParentDetailsPage<Marketplace> page;

	public SetPageOpenListener(Object pageKey, StackParentDetailsPage<Marketplace> page) {
		this.pageKey = pageKey;
		this.page = page;
	}

	@Override
	public void open(OpenEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		// Only the first selected element counts; an empty selection yields null, which fails
		// isAcceptable, so nothing happens.
		Object candidate = selection.getFirstElement();
		if (isAcceptable(candidate)) {
			Marketplace model = (Marketplace) candidate;
			// The casts to E are unchecked, so the page under pageKey must accept a Marketplace as
			// its model.
			StackChildDetailsPage<E> childPage = (StackChildDetailsPage<E>) page.getPage(pageKey);
			childPage.setModelObject((E) model);
			page.setTopPage(pageKey);
		}
	}

	/**
	 * Subclasses can override this to narrow which selected elements open the page.
	 */
	protected boolean isAcceptable(Object candidate) {
		return candidate instanceof Marketplace;
	}
}
