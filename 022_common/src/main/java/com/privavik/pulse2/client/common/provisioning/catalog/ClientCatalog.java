package com.privavik.pulse2.client.common.provisioning.catalog;

public class ClientCatalog {
}
