/*
 * Declares the three text keys for the creation page, each bound to its lookup name through
 * @KeyMeta.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys for the creation of JetBrains delivery packages.
 */
public interface JetBrainsDeliveryPackageKeys extends ConsumedKeySet {

	/**
	 * Interface fields are implicitly public static final, so each TextKey is created once and
	 * shared by every user of the interface.
	 */
	@KeyMeta(name = "create.jetbrains.delivery.package.page.message")
	public final TextKey MESSAGE = new TextKey();
	@KeyMeta(name = "create.jetbrains.delivery.package.page.secondary.message")
	public final TextKey SECONDARY_MESSAGE = new TextKey();
	@KeyMeta(name = "create.jetbrains.delivery.package.page.title")
	public final TextKey TITLE = new TextKey();	
}
