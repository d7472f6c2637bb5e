package com.privavik.pulse.installer.context.base;

/**
 * The operands that upgrade the installed package: unless set, those that bring its profile to
 * the package's latest version.
 */
public class ProfileUpgradeOperandsContextImpl extends ProfileInstallOperandsContextImpl implements IProfileUpgradeOperandsContext {
}
