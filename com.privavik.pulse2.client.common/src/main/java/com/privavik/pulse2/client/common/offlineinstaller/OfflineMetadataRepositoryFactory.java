package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.equinox.internal.p2.metadata.repository.SimpleMetadataRepositoryFactory;

/**
 * Loads the metadata repositories of the offline bundle directly, without registering them with
 * the repository manager.
 */
@SuppressWarnings("restriction")
public class OfflineMetadataRepositoryFactory extends SimpleMetadataRepositoryFactory {
}
