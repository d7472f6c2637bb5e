package com.privavik.pulse2.client.common.launcher;

/**
 * Types of operations the launcher needs to perform.
 */
public enum LauncherOperation {
    /**
     * Launcher has no active blueprint.
     */
    INSTALL,

    /**
     * Launcher has no active blueprint, but will perform an automatic start
     * of a blueprint that got selected.
     */
    INSTALL_LAUNCH,

    /**
     * Launcher has a non-blueprint backed installation and is getting
     * blueprint and will perform an update.
     */
    UPDATE,

    /**
     * Launcher has an orphan installation and got a blueprint selected and
     * is going to start installing a new profile in it.
     */
    UPDATE_LAUNCH,

    /**
     * Nothing to do, just launch already installed profile.
     */
    LAUNCH,

    /**
     * Perform no update, just launch existing profile.
     */
    FORCE_UPTODATE_LAUNCH,

    /**
     * Remove installation.
     */
    UNINSTALL,

    /**
     * Remove installation and launch an orphan
     */
    ORPHAN_LAUNCH,

    /**
     * There is an update available, but we know we don't need to update
     * anything.
     */
    NO_UPDATE_NEEDED;

}
