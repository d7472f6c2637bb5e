package com.privavik.pulse.installer.model;

/**
 * Marks the services that build installers from the model.
 */
public interface IInstallerConstants {
}
