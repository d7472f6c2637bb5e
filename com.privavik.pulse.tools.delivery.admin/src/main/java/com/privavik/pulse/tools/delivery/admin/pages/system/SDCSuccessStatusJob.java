/*
 * Sets the success-program flag on the server through an SDCSuccessRequest and records a
 * preference once that call succeeds. When switching off, run first downloads the stats and sends
 * participate data marked false, then sends the flag request. runNow can also be called directly,
 * which skips that first step.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessRequest;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public final class SDCSuccessStatusJob extends Job {

    /**
     * Target state: true turns the program on, false turns it off.
     */
    private boolean selected;

    private String uri;

    public SDCSuccessStatusJob(boolean selected, String uri) {
        super("SDC Success Status Job");
        this.selected = selected;
        this.uri = uri;
    }

    protected IStatus run(IProgressMonitor monitor) {
        if (!selected) {
            // we need to update it one last time so the server knows it is
            // off
            try {
                byte[] statsFile = SDCSuccessServices.downloadStats(monitor);
                SDCSuccessServices.sendParticipateData(uri, statsFile,
                        new SDCSuccessParticipate(), false);
            } catch (Exception e) {
                // we can not do anything
                DeliveryLog.io().log(Level.WARNING,
                        "Can not send participate off");
            }
        }

        // Runs whether or not the final participate send succeeded, so the server flag is still
        // changed.
        runNow(monitor);

        return Status.OK_STATUS;
    }

    public void runNow(IProgressMonitor monitor) {
        SDCSuccessRequest request = new SDCSuccessRequest();
        // A FlagValue sets the flag, while null is sent to clear it.
        request.setSdcSuccess(selected ? new FlagValue() : null);
        try {
            DeliveryWebServiceClient.getInstance().invoke(request);
            // The preference is written and flushed only after invoke returns without an
            // exception. Any failure in the call or the flush is logged and not rethrown.
            IEclipsePreferences eclipsePreferenceScope = new ConfigurationScope()
                    .getNode("com.privavik.pulse.tools.delivery.admin");
            eclipsePreferenceScope.putBoolean("sdc.success.no.show", true);
            eclipsePreferenceScope.flush();
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE,
                    "Can not set sdc success status", e);
        }
    }
}
