/*
 * Adds nothing to MRun; it differs from it only by type.
 */
package com.privavik.pulse.installer.model;

public class MRunInherited extends MRun {

}
