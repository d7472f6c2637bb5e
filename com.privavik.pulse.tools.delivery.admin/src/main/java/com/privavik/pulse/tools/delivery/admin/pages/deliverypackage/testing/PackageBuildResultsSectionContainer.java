/*
 * Declares a public class in this package that has no members.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

public class PackageBuildResultsSectionContainer {

}
