/*
 * Declares three text keys: the title, description and message of the package-creation progress
 * page. Each key's configuration name comes from its KeyMeta annotation, and
 * CreateDeliveryPackageProgressModule hands all three to its superclass.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CreateDeliveryPackageProgressKeys extends ConsumedKeySet {

	@KeyMeta( name = "create.delivery.package.progress.title" )
	public static final TextKey TITLE = new TextKey();
	
	@KeyMeta( name = "create.delivery.package.progress.description" )
	public static final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta( name = "create.delivery.package.progress.message" )
	public static final TextKey MESSAGE = new TextKey();
}
