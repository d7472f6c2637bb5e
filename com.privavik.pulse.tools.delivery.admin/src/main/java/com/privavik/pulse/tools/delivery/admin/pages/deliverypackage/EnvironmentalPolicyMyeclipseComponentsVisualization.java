package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * Groups MyEclipse components with a display name and branding for the table.
 * </p>
 */
public class EnvironmentalPolicyMyeclipseComponentsVisualization {

    /**
     * Stays null until setBranding is called.
     */
    private SoftwarePackVersionBranding branding;


    /** A name that will be displayed in the table */
    private String name = "MyEclipse Components";

    /**
     * The contents of this section in a SIL delivery package.
     */
    private SortedSet<SoftwarePackVersionComponent> components = new TreeSet<SoftwarePackVersionComponent>();


    /* GETTERS AND SETTERS */

    /**
     * @return a name that will be displayed in the table
     */
    public String getName() {
        return name;
    }


    /**
     * @param name
     *            a name that will be displayed in the table
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * @return the contents of this section in a SIL delivery package.
     */
    public SortedSet<SoftwarePackVersionComponent> getComponents() {
        // Returns the stored set itself, so changes made by the caller change this object.
        return components;
    }


    /**
     * @param components
     *            the contents of this section in a SIL delivery package.
     */
    public void setComponents(SortedSet<SoftwarePackVersionComponent> components) {
        // Keeps the given set, with its own ordering, instead of copying it; a null here is what
        // getComponents then returns.
        this.components = components;
    }

    /**
     * @return the branding
     */
    public SoftwarePackVersionBranding getBranding() {
        return branding;
    }

    /**
     * @param branding the branding to set
     */
    public void setBranding(SoftwarePackVersionBranding branding) {
        this.branding = branding;
    }
}
