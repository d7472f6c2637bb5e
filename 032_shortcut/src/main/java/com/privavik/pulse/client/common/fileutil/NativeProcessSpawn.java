package com.privavik.pulse.client.common.fileutil;

public class NativeProcessSpawn {
}
