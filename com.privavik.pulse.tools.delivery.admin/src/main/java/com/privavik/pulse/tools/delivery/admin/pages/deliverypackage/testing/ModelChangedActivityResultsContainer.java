/*
 * Shows only a message saying the delivery package changed after testing, with no table or tree.
 * createControls switches the parent to the plain group layout and adds one label whose text gives
 * the package title in square brackets.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ModelChangedActivityResultsContainer extends
		AbstractTestActivityResultsContainer {
	private TransLabel label;
	
	ModelChangedActivityResultsContainer(TestingActivityResult result) {
		super(result);
	}
	
	protected void createControls(TransGroup parent, Composite composite) {
		ITransBrandingProvider branding = getResult().getSandbox().getDashboard().getBranding();
		// The cast requires the parent to use a GridLayout; any other layout throws
		// ClassCastException.
		GridLayout layout = (GridLayout) parent.getLayout();
		parent.setLayout(GridLayoutUtil.toGroupLayout(layout));
		label = new TransLabel(branding, composite);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The 400 width hint matches the other containers, so the message gets the same preferred
		// width.
		gd.widthHint = 400;
		label.setLayoutData(gd);
		label.setText(getMessage());
		label.setBackgroundContributor(parent);
	}
	
	protected String getMessage() {
		return "The [" + getPackageTitle() + "] delivery package has been changed by you or another administrator. Your testing may have been invalidated and as such it is recommended you re-test the package before committing or promoting it.";
	}
	
	
}
