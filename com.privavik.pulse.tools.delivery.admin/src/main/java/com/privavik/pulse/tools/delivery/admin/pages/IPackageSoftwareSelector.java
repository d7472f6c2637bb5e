/*
 * Declares adding a chosen list of model objects as software, and whether optional exposed
 * software is allowed.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.List;

public interface IPackageSoftwareSelector {

    public void addSelectedSoftware(List<ModelObject> data);

    public boolean allowsOptionalExposedSoftware();
}
