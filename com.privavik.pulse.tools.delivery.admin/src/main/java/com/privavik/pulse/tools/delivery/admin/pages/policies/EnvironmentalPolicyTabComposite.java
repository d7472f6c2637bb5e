/*
 * Marker interface for environmental policy tab composites, adding nothing to IPropertyComposite.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.api.IPropertyComposite;

public interface EnvironmentalPolicyTabComposite extends IPropertyComposite {
}
