/*
 * Adds nothing to MStep; it differs from it only by type.
 */
package com.privavik.pulse.installer.model;

public class MStepInherited extends MStep {

}
