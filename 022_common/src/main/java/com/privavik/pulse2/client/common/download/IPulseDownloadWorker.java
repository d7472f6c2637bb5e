package com.privavik.pulse2.client.common.download;

public interface IPulseDownloadWorker {
}
