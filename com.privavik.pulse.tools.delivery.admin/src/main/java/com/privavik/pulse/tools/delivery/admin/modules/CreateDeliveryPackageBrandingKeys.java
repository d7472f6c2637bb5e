/*
 * Declares the seven text keys of one wizard step as interface constants, so each is implicitly
 * public static final and created once. Each is built by the same no-argument TextKey constructor,
 * so only its field and its KeyMeta name tell it apart.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the branding step of the create-delivery-package wizard; the title errors are also
 * shown by the package branding section.
 */
public interface CreateDeliveryPackageBrandingKeys extends ConsumedKeySet {

	@KeyMeta(name = "create.delivery.package.branding.page.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "create.delivery.package.branding.page.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "create.delivery.package.branding.page.secondary.message")
	TextKey SECONDARY_MESSAGE = new TextKey();

	/**
	 * The four error names share the stem create.delivery.package.branding.error.title, while the
	 * three page texts sit under the page stem, so the two kinds can be told apart by name alone.
	 */
	@KeyMeta(name = "create.delivery.package.branding.error.title.required")
	TextKey ERROR_TITLE_REQUIRED = new TextKey();

	@KeyMeta(name = "create.delivery.package.branding.error.title.too.long")
	TextKey ERROR_TITLE_TOO_LONG = new TextKey();

	@KeyMeta(name = "create.delivery.package.branding.error.title.in.use")
	TextKey ERROR_TITLE_IN_USE = new TextKey();

	@KeyMeta(name = "create.delivery.package.branding.error.title.illegal.chars")
	TextKey ERROR_TITLE_ILLEGAL_CHARS = new TextKey();
}
