package com.privavik.pulse2.client.common.eclipseaccess;

public class P2Provider {
}
