/*
 * Shows RCP capabilities as a bordered tab folder with two tabs, Technologies and Platforms, each
 * backed by its own child section. The child sections are kept in a list, so setting the package
 * on this section passes the same package to each of them.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RCPCapabilitiesSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	private CTabFolder tabFolder;
	/**
	 * Filled only in doCreateControls, so until then setModelObject reaches no child section.
	 */
	private List<ConsoleVersionedModelObjectSection<DeliveryPackage>> tabs = new ArrayList<ConsoleVersionedModelObjectSection<DeliveryPackage>>();
	
	public RCPCapabilitiesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.TOP | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		tabFolder.setLayoutData(data);
		tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, getDashboard().getBranding(), null));
		RCPTechnologiesSection technologiesSection = new RCPTechnologiesSection(getDashboard());
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Technologies");
		tabItem.setControl(technologiesSection.createControls(tabFolder));
		tabs.add(technologiesSection);
		
		RCPSupportedPlatformsSection platformsSection = new RCPSupportedPlatformsSection(getDashboard());
		CTabItem platformSectionItem = new CTabItem(tabFolder, SWT.NONE);
		platformSectionItem.setText("Platforms");
		platformSectionItem.setControl(platformsSection.createControls(tabFolder));
		tabs.add(platformsSection);
		
		// Index 0 is the Technologies tab because it was created first, so it is the tab shown
		// when the folder opens.
		tabFolder.setSelection(0);
		
		return tabFolder;
	}

	/**
	 * Empty because this section has no fields of its own to refresh from the model.
	 */
	@Override
	protected void modelUpdated(ModelObject... modelObjects) {
	}

	@Override
	protected void modelChanged() {
	}

	/**
	 * Calls the superclass first, then hands the same package to every tab section in the order
	 * the tabs were created.
	 */
	@Override
	public void setModelObject(DeliveryPackage modelObject) {
		super.setModelObject(modelObject);
		for (Iterator<ConsoleVersionedModelObjectSection<DeliveryPackage>> iter = tabs.iterator(); iter
				.hasNext();) {
			ConsoleVersionedModelObjectSection<DeliveryPackage> section = iter.next();
			section.setModelObject(modelObject);
		}
	}
	
	
}
