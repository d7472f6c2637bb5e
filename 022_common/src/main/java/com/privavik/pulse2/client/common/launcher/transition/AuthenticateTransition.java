package com.privavik.pulse2.client.common.launcher.transition;

public class AuthenticateTransition {
}
