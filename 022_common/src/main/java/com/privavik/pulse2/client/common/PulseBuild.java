package com.privavik.pulse2.client.common;

public class PulseBuild {
}
