/*
 * Declares the text keys this policies UI uses for its node label, its page title and message, and
 * a warning message. Each TextKey gets its lookup name from its KeyMeta annotation.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PoliciesKeys extends ConsumedKeySet {

	@KeyMeta(name = "policies.node.label")
	public static final TextKey NODE_LABEL = new TextKey();

	@KeyMeta(name = "policies.page.title")
	public static final TextKey PAGE_TITLE = new TextKey();

	@KeyMeta(name = "policies.page.message")
	public static final TextKey PAGE_MESSAGE = new TextKey();

	@KeyMeta(name = "policies.jetbrains.warning.message")
	public static final TextKey JETBRAINS_WARNING_MESSAGE = new TextKey();
}
