/*
 * Base for the containers that show one testing activity result; it keeps the result given at
 * construction and leaves control creation to subclasses. getPackageTitle reads the delivery
 * package's branded title from that result for use in messages.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTestActivityResultsContainer {
	private TestingActivityResult result;
	
	AbstractTestActivityResultsContainer(TestingActivityResult result) {
		this.result = result;
	}
	
	protected abstract void createControls(TransGroup parent, Composite composite);
	
	public TestingActivityResult getResult() {
		return result;
	}
	
	protected String getPackageTitle() {
		return getResult().getResult().getDeliveryPackage().getBranding().getTitle();
	}
	
}
