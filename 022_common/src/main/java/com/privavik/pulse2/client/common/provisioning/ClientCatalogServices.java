package com.privavik.pulse2.client.common.provisioning;

public class ClientCatalogServices {
}
