/*
 * Stores the branding of a delivery package (title, short title, a flag for calculating the short
 * title, description, group set and marketplace ID) as entries in the inherited context data, one
 * string key each. Each getter casts what its setter last stored under the same key, and the
 * short-title flag alone has a default. validate accepts every state.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryPackageBrandingContextImpl extends TypedContext
        implements
            DeliveryPackageBrandingContext {

    private static final String TITLE = "title";
    private static final String SHORT_TITLE = "shortTitle";
    private static final String IS_CALCULATE_SHORT_TITLE = "isCalculateShortTitle";
    private static final String DESCRIPTION = "description";
    private static final String GROUPS = "groups";
    private static final String MARKETPLACE = "marketplace";

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setTitle(String title) {
        data.setData( TITLE, title);
    }

    public String getTitle() {
        return (String) data.getData( TITLE);
    }

    public void setShortTitle(String shortTitle) {
        data.setData( SHORT_TITLE, shortTitle);
    }

    public String getShortTitle() {
        return (String) data.getData( SHORT_TITLE);
    }

    public boolean isCalculateShortTitle() {
        // An instanceof test is used rather than a cast, so a missing entry and a non-Boolean
        // value both give true: the short title is calculated until setCalculateShortTitle(false)
        // is called.
        Object isCalculateShortTitle = data.getData(IS_CALCULATE_SHORT_TITLE);
        if (isCalculateShortTitle != null && isCalculateShortTitle instanceof Boolean) {
            return ((Boolean)isCalculateShortTitle).booleanValue();
        }
        else
            return true;
    }

    public void setCalculateShortTitle(boolean isCalculateShortTitle) {
        // The primitive is autoboxed to Boolean, the type isCalculateShortTitle tests for.
        data.setData(IS_CALCULATE_SHORT_TITLE, isCalculateShortTitle);
    }
    
    public void setDescription(String description) {
        data.setData( DESCRIPTION, description);
    }

    public String getDescription() {
        return (String) data.getData( DESCRIPTION);
    }

    public void setGroups(Set<String> groups) {
        data.setData( GROUPS, groups);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getGroups() {
        // Unchecked cast: elements are not checked as String, so a wrong element fails only where
        // it is read.
        return (Set<String>) data.getData( GROUPS);
    }
    
    public String getMarketplaceID() {
        return (String) this.data.getData(MARKETPLACE);
    }
    
    public void setMarketplaceID(String marketplaceId) {
        this.data.setData(MARKETPLACE, marketplaceId);
    }
}
