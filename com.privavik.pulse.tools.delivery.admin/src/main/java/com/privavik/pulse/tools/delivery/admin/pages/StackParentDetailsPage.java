package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.AutomationRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.delegation.SelectedDeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows one of several stacked child pages at a time in a single composite. Child pages registered
 * under a key can be brought to the top by that key.
 */
public abstract class StackParentDetailsPage<E extends ModelObject> extends ModelObjectDetailsPage<E> {

	private TransComposite _composite;
	private StackLayout _stackLayout;
	private Map<Object, StackChildDetailsPage<? extends ModelObject>> _pages;
	private Control _initialControl;

	public StackParentDetailsPage(String parentAutomationID,
			Composite parentComposite, IAdminDashboard dashboard) {
		super(parentAutomationID, parentComposite, dashboard);

		_pages = new HashMap<Object, StackChildDetailsPage<? extends ModelObject>>(
				3);
	}

	@Override
	public void createContents() {
		_composite = new TransComposite(getBaseAutomationID() + ".composite",
				branding, this);
		_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_stackLayout = new StackLayout();
		_composite.setLayout(GridLayoutUtil.toPageLayout(_stackLayout));
		// The child pages must be created inside _composite before one is made topControl, because
		// StackLayout only shows children of the composite it lays out.
		Control initialTop = createStackedPages(_composite);
		_stackLayout.topControl = initialTop;
		// Kept so that showTop can return to the first page after setTopPage has changed the top.
		_initialControl = initialTop;
		_composite.layout();
	}

	/**
	 * Only valid after createContents, since _composite is null until then.
	 */
	protected void setAutomationRootID(String id) {
		_composite.setData(new AutomationRoot(id));
	}

	@Override
	public void showTop() {
		_stackLayout.topControl = _initialControl;
		_composite.layout(true, true);
	}

	/**
	 * Creates all the pages that are managed in this stack. Any pages that
	 * should be configurable to become the top of the stack (besides the
	 * initial page) must be registered using
	 * {@link #registerStackPage(Object, StackChildDetailsPage)}. This method
	 * should only be responsible for creating the contents of the pages and
	 * making sure that the initial page gets displayed.
	 * 
	 * @param stackComposite
	 *            the composite to add page content to
	 * @return the page that will be initially displayed
	 */
	protected abstract ConsoleDetailsPage createStackedPages(
			Composite stackComposite);

	public void setMasterNode(AbstractMasterNode masterNode) {
		super.setMasterNode(masterNode);
		// Registered child pages follow the same master node. The initial page gets it only if it
		// was also registered.
		for (ConsoleDetailsPage page : _pages.values()) {
			page.setMasterNode(masterNode);
		}
	}

	protected void registerStackPage(Object pageKey,
			StackChildDetailsPage<? extends ModelObject> page) {
		// A key may be registered only once. A second registration throws instead of replacing the
		// earlier page.
		if (_pages.containsKey(pageKey)) {
			throw new IllegalArgumentException("Stack control key [" + pageKey
					+ "] was already registered by " + _pages.get(pageKey));
		}
		_pages.put(pageKey, page);
	}

	/**
	 * @param togglePageId
	 *            the value as declared when {@link #registerStackPage(Object, StackChildDetailsPage)} was invoked
	 */
	public void setTopPage(Object togglePageId) {
		ConsoleDetailsPage page = _pages.get(togglePageId);
		// An unknown key leaves the current top page unchanged.
		if (page != null) {
			_stackLayout.topControl = page;
			_composite.layout();
		}
		
		// Choosing the PACK key always resets the selected delivery package, even if no page is
		// registered under it.
		if (togglePageId instanceof SoftwarePackDetailsPage.Page ) {
			
			if (SoftwarePackDetailsPage.Page.PACK.equals(togglePageId)){
				SelectedDeliveryPackage.getInstance().reset();
			}	
		}
	}

	public StackLayout getLayout() {
		return _stackLayout;
	}

	public StackChildDetailsPage<? extends ModelObject> getPage(
			Object pageKey) {
		return _pages.get(pageKey);
	}

}
