package com.privavik.pulse2.common.http;

public class AbstractConnectionSettings {
}
