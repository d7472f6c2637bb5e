/*
 * Empty interface with no members; it can only serve as a type tag.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

public interface ILibraryRemovalAction {

}
