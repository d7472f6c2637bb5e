package com.privavik.pulse2.client.common.internal.download;

public class PulseDownloadContentProcessor {
}
