/*
 * Declares a typed context that holds a delivery package's branding through getter and setter
 * pairs: a title, a short title and a flag for calculating it, a description, group names and a
 * marketplace ID.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.Set;

public interface DeliveryPackageBrandingContext extends ITypedContext {
	void setTitle(String title);
	
	String getTitle();
	
	void setShortTitle(String shortTitle);
	
	String getShortTitle();
	
	void setCalculateShortTitle(boolean calculate);
	
	boolean isCalculateShortTitle();
	
	void setDescription(String description);
	
	String getDescription();

	void setGroups(Set<String> groups);
	
	Set<String> getGroups();
	
	String getMarketplaceID();

	void setMarketplaceID(String id);
}
