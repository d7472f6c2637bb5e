package com.privavik.pulse2.client.common.provisioning.user;

public class ClientRealm {
}
