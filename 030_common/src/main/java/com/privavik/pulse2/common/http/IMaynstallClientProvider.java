package com.privavik.pulse2.common.http;

public interface IMaynstallClientProvider {
}
