package com.privavik.pulse2.client.common.provisioning.customizer;

/**
 * A customizer's answer on how the flow goes on: as the client would by default, stop, or go on
 * and report the failure when the plan is finished.
 */
public enum ProvisioningFlowResult {
	USE_PULSE_DEFAULT, STOP, CONTINUE_AND_REPORT
}
