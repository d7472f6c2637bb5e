/*
 * Capabilities a SigningLoginRequest lists; SignerCapabilitiesAdapter writes each one by its exact
 * constant name.
 */
package com.privavik.pulse.common.delivery.ws.signing;

public enum SignerCapabilities {
    TGZTODMG,
    DGMTODMG,
    EXE,
}
