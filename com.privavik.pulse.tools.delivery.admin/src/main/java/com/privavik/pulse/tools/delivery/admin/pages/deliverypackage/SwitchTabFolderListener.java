/*
 * Selection listener that, when its widget is selected, makes the given PackageDetailsPage show
 * the tab fixed at construction.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class SwitchTabFolderListener extends SelectionAdapter {

    private final PackageDetailsPage.Tab tab;
    private final PackageDetailsPage page;

    public SwitchTabFolderListener(PackageDetailsPage.Tab tab, PackageDetailsPage page) {
        this.tab = tab;
        this.page = page;
    }

    public void widgetSelected(SelectionEvent e) {
        page.setSelectedTab(tab);
    }
}
