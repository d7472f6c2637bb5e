/*
 * Declares an empty public class with no fields or methods.
 */
package com.privavik.pulse.tools.installer.actions;

public class InstallerDefinitionVerifier {}
