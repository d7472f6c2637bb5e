package com.privavik.pulse2.client.common.eclipseaccess;

public interface IExternalProfileUpdateHandler {
}
