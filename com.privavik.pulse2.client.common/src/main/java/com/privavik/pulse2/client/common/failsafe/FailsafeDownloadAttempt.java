/*
 * Builds a download attempt for the failsafe source that gives out a bounded number of attempt
 * instances. Each instance targets the single mirror of the descriptor's
 * FailsafeDownloadRepository. The inline phase strategy only supplies a configurable display name
 * and offers no next request and no failsafe provider. The descriptor's repository must be a
 * FailsafeDownloadRepository, or getNextAttempt throws ClassCastException.
 */
package com.privavik.pulse2.client.common.failsafe;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.internal.download.IDownloadPhaseStrategy;
import com.privavik.pulse2.client.common.internal.download.IFailSafeAttemptProvider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadAttempt;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadDescriptor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;

import java.util.List;

public class FailsafeDownloadAttempt extends PulseDownloadAttempt
{
    private PulseDownloadDescriptor descriptor;
    private int attempt = 0;
    
    public FailsafeDownloadAttempt(PulseDownloadDescriptor descriptor)
    {
        super(new IDownloadPhaseStrategy() {

            public String getName()
            {
                // The name comes from the property service, with the second argument used as the
                // default text.
                return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.optimize.network.strategy", "optimize network access strategy");
            }

            public PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> requests)
            {            
                return null;
            }

            public IFailSafeAttemptProvider getFailsafeAttemptProvider()
            {               
                return null;
            }

            public void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider)
            {                
            }}, descriptor.getRequest());
        // Stored after the mandatory super call because getNextAttempt needs it.
        this.descriptor = descriptor;
    }
    
    public AttemptInstance getNextAttempt()
    {
        // The check comes before the increment, so counts 0 through 5 each yield an instance: six
        // in all. The seventh call and every later call return null.
        if (this.attempt > 5)
            return null;
        
        attempt++;
        
        // Every instance reuses the same descriptor and the repository's one FailsafePulseMirror.
        return new AttemptInstance(descriptor, ((FailsafeDownloadRepository)descriptor.getRepository()).getPulseMirror());
    }
    

}
