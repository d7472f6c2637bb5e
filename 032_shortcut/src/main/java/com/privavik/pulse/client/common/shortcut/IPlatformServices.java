package com.privavik.pulse.client.common.shortcut;

public interface IPlatformServices {
}
