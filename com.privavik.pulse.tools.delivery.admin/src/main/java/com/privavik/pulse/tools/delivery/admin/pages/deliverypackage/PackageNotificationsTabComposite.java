/*
 * Defines what every notifications tab must provide: subclasses build their SWT controls under a
 * given parent with a background contributor, expose the root control, fill, clear, enable and
 * error-check their fields, and push edits to the model, while the base class itself only keeps
 * the title.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class PackageNotificationsTabComposite {

    /**
     * Set once in the constructor; getTitle returns it as given, null included.
     */
    private final String title;

    public PackageNotificationsTabComposite( final String title )
    {
        this.title = title;
    }

    public abstract void createControls( final Composite composite, final ITransBackgroundContributor contributor );

    public abstract Control getControl();

    public abstract void populate();

    public abstract void clearFields();

    public abstract void setEnabled( final boolean enabled );

    public abstract void checkErrors();

    public String getTitle()
    {
        return title;
    }
    
    /**
     * This method shall be called when packageXYZ.notifications information shall be transferred from GUI
     * to model. 
     */
    public abstract void validate();

}
