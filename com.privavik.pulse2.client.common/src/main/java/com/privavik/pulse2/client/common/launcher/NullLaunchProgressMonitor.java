/*
 * Progress monitor that discards every update, letting code that needs an ILaunchProgressMonitor
 * run with nothing listening. It never reports cancellation, since setCanceled is ignored and
 * isCanceled always returns false, and getLaunchStatus always returns null even after
 * setLaunchStatus.
 */
package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;

public class NullLaunchProgressMonitor implements ILaunchProgressMonitor {

    public void beginTask(String name, int totalWork) {
    }

    public void done() {
    }

    public void internalWorked(double work) {
    }

    public boolean isCanceled() {
        return false;
    }

    public void setCanceled(boolean value) {
    }

    public void setTaskName(String name) {
    }

    public void subTask(String name) {
    }

    public void worked(int work) {
    }

    public void setLaunchStatus(IStatus status) {
    }

    public void updateBytesRemaining(int bytesRemaining) {
    }

    public void updateTimeRemaining(int timeRemaining) {
    }

    public void updateTotalBytes(int totalBytes) {
    }

    public void updateTransferRate(int transferRate) {
    }

    public IStatus getLaunchStatus() {
        return null;
    }
}
