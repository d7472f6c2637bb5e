package com.privavik.pulse2.client.common.launcher.internal;

public class EmailAddress {
}
