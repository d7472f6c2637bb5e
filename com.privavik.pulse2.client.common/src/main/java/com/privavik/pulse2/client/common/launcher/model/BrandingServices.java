/*
 * Holds process-wide branding lookups. One shared instance caches a SlideShowIterator per property
 * scope, and the static getters read the blueprint id and product id through
 * DelegatingPropertyService using a shared static scope. setScope replaces that scope for every
 * later lookup and for later null-scope iterator requests; iterators already cached stay keyed
 * under the scope they were made for.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to blueprint branding services.
 * 
 */
public class BrandingServices {

	private static final BrandingServices instance = new BrandingServices();

	private Map<PropertyScope, SlideShowIterator> slideShowIterators;

	private static PropertyScope scope = new SystemOverrideScope();

	private BrandingServices() {
		resetCache();
	}

	private void resetCache() {
		slideShowIterators = new HashMap<PropertyScope, SlideShowIterator>();
	}

	public static BrandingServices getDefault() {
		return instance;
	}

	public SlideShowIterator getSlideShowIterator(PropertyScope scope) {
		// A null scope falls back to the shared static scope. The first request for a scope
		// creates its iterator, and later requests return that same object.
		if (scope == null) {
			scope = BrandingServices.scope;
		}
		SlideShowIterator result = slideShowIterators.get(scope);
		if (result == null) {
			result = new SlideShowIterator(scope);
			slideShowIterators.put(scope, result);
		}
		return result;
	}

	public static String getBlueprintId() {
		return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.blueprint.id",
				scope, null);
	}

	public static String getProductId() {
		String ret = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.branding.product",
				scope, "com.privavik.pulse2.client.installer.ui.application");
		// An empty property value also falls back to the default product id.
		if (ret.length() == 0) {
			ret = "com.privavik.pulse2.client.installer.ui.application";
		}
		return ret;
	}

	public static void setScope(PropertyScope scope) {
		BrandingServices.scope = scope;
	}

}
