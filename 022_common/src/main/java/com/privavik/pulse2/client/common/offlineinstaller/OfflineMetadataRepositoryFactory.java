package com.privavik.pulse2.client.common.offlineinstaller;

public class OfflineMetadataRepositoryFactory {
}
