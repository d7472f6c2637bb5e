/*
 * Shutdown participant with weight 50 whose stopped() shuts down the
 * DeliveryServerPluginContributionsService singleton.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.service.IShutdownParticipant;

public class StopPluginContributionsParticipant implements IShutdownParticipant {
  public StopPluginContributionsParticipant() {
  }

  public void stopped() {
    DeliveryServerPluginContributionsService.getInstance().shutdown();
  }

  public int getWeight() {
    return 50;
  }
}
