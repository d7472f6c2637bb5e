/*
 * Declares the branding resource keys that the marketplace pages look up: icons, texts for
 * marketplace name errors, and the titles, subtitles and icons of two unmanaged-access toggles.
 * Each constant is an ImageKey or TextKey object whose lookup name is given by its @KeyMeta
 * annotation. As interface fields the constants are implicitly public, static and final, so each
 * key is one shared instance.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface MarketplaceKeys extends ConsumedKeySet {

  @KeyMeta(name = "marketplace.default.icon32")
  ImageKey MARKETPLACE_DEFAULT_ICON_32 = new ImageKey();

  @KeyMeta(name = "marketplace.icon64")
  ImageKey MARKETPLACE_ICON_64 = new ImageKey();

  @KeyMeta(name = "marketplace.name.missing.error")
  TextKey MARKETPLACE_NAME_MISSING_ERROR = new TextKey();

  @KeyMeta(name = "marketplace.name.in.use.error")
  TextKey MARKETPLACE_NAME_IN_USE_ERROR = new TextKey();

  @KeyMeta(name = "marketplace.name.illegal.error")
  TextKey MARKETPLACE_NAME_ILLEGAL_ERROR = new TextKey();

  @KeyMeta(name = "marketplace.unmanaged.access.expose.toggle.title")
  TextKey UNMANAGED_ACCESS_EXPOSE_TOGGLE_TITLE = new TextKey();

  @KeyMeta(name = "marketplace.unmanaged.access.expose.toggle.subtitle")
  TextKey UNMANAGED_ACCESS_EXPOSE_TOGGLE_SUBTITLE = new TextKey();

  @KeyMeta(name = "marketplace.unmanaged.access.unmanaged.ide.icon54")
  ImageKey UNMANAGED_ACCESS_UNMANAGED_IDE_ICON_54 = new ImageKey();

  @KeyMeta(name = "marketplace.unmanaged.enforce.security.toggle.title")
  TextKey UNMANAGED_ENFORCE_SECURITY_TOGGLE_TITLE = new TextKey();

  @KeyMeta(name = "marketplace.unmanaged.enforce.security.toggle.subtitle")
  TextKey UNMANAGED_ENFORCE_SECURITY_TOGGLE_SUBTITLE = new TextKey();

  /**
   * Code refers to the constant name, while the resource is named by the KeyMeta string, which
   * here differs from the constant by lacking IDE.
   */
  @KeyMeta(name = "marketplace.unmanaged.enforce.security.icon54")
  ImageKey UNMANAGED_ENFORCE_SECURITY_IDE_ICON_54 = new ImageKey();

}
