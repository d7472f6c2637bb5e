/*
 * Builds one piece of dash content as an SWT control under the given parent, using the page
 * toolkit.
 */
package com.privavik.pulse.installer.dash.ui.container;

import com.privavik.pulse.installer.container.ui.base.PageToolkit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IDashContents {

    public Control create(PageToolkit toolkit, Composite parent);

}
