/*
 * Names four delivery package metrics: usage, installs, uninstalls and upgrades.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

public enum DeliveryPackageMetric
{
  USAGE,
  INSTALLS,
  UNINSTALLS,
  UPGRADES
}
