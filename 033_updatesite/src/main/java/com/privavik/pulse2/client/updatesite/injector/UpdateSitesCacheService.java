package com.privavik.pulse2.client.updatesite.injector;

public class UpdateSitesCacheService {
}
