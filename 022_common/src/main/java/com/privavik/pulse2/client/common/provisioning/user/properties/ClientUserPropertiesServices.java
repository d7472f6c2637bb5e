package com.privavik.pulse2.client.common.provisioning.user.properties;

public class ClientUserPropertiesServices {
}
