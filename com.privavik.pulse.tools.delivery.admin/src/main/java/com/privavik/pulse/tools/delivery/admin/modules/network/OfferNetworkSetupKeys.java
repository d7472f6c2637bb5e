/*
 * Declares the configuration keys the network-setup error module reads: a page title and an
 * unreachable-hosts message, plus an image, title and description for each offered option. Each
 * constant is a new key object whose lookup name comes from its KeyMeta annotation, not from the
 * field name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.network;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OfferNetworkSetupKeys extends ConsumedKeySet {
	/**
	 * Passed with TITLE to the error page's constructor in OfferNetworkSetupModule, as the page's
	 * base message.
	 */
	@KeyMeta(name = "offer.network.setup.hosts.unreachable.message")
	public static final TextKey HOSTS_UNREACHABLE_MESSAGE = new TextKey();

	@KeyMeta(name = "offer.network.setup.title")
	public static final TextKey TITLE = new TextKey();
	
	@KeyMeta(name = "offer.network.setup.option.image")
	public static final ImageKey NETWORK_SETUP_IMAGE = new ImageKey();

	@KeyMeta(name = "offer.network.setup.option.title")
	public static final TextKey NETWORK_SETUP_TITLE = new TextKey();
	
	@KeyMeta(name = "offer.network.setup.option.description")
	public static final TextKey NETWORK_SETUP_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "offer.network.setup.retry.description")
	public static final TextKey RETRY_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "offer.network.setup.quit.description")
	public static final TextKey QUIT_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "offer.network.setup.retry.image")
	public static final ImageKey RETRY_IMAGE = new ImageKey();
	
	@KeyMeta(name = "offer.network.setup.retry.title")
	public static final TextKey RETRY_TITLE = new TextKey();
}
