/*
 * Tracks one run of a testing activity in a sandbox. The start time is stamped at construction,
 * and the running flag starts true until setRunning(false). The PackageActivityResult stays null
 * until setResult is called.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;

public class TestingActivityResult {
    private final TestingActivity activity;
    private final TestingSandbox sandbox;
    private PackageActivityResult result;
    private boolean isRunning = true;
    private long startedOn;
    
    public TestingActivityResult(TestingSandbox sandbox, TestingActivity activity) {
        this.activity = activity;
        this.sandbox = sandbox;
        // Wall-clock milliseconds since the epoch, taken when the object is created.
        this.startedOn = System.currentTimeMillis();
    }

    public TestingActivity getActivity() {
        return activity;
    }
    
    /**
     * Gets a monitor from the progress provider of the sandbox's dashboard on every call; nothing
     * is cached here.
     */
    public ITransProgressMonitor newProgressMonitor() {
        return sandbox.getDashboard().getProgressProvider().newProgressMonitor();
    }

    public long getStartedOn() {
        return startedOn;
    }
    
    public void setResult(PackageActivityResult result) {
        this.result = result;
    }
    
    public PackageActivityResult getResult() {
        return result;
    }
    
    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public TestingSandbox getSandbox() {
        return sandbox;
    }
}
