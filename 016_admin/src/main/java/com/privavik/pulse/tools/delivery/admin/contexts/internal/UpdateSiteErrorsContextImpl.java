package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateSiteErrorsContextImpl extends TypedContext
    implements IUpdateSiteErrorsContext {

    /**
     * Each error kind has its own key, so TCP, HTTP and other errors are kept apart.
     */
    private static final String TCP = "tcp";
    private static final String HTTP = "http";
    private static final String OTHER = "other";
    private static final String CUSTOM ="custom";
    
    public UpdateSiteErrorsContextImpl() {
    }

    /**
     * Always OK, whatever errors are stored.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    /**
     * Unchecked cast: the element type of the list is not verified, so non-IStatus entries fail
     * only when read.
     */
    @SuppressWarnings("unchecked")
    public List<IStatus> getTCPErrors() {
        return (List<IStatus>)data.getData(TCP);
    }

    public void setTCPErrors(List<IStatus> errors) {
        data.setData(TCP, errors);
    }
    
    @SuppressWarnings("unchecked")
    public List<IStatus> getHttpErrors() {
        return (List<IStatus>)data.getData(HTTP);
    }

    public void setHttpErrors(List<IStatus> errors) {
        data.setData(HTTP, errors);
    }

    @SuppressWarnings("unchecked")
    public List<IStatus> getOtherErrors() {
        return (List<IStatus>)data.getData(OTHER);
    }

    public void setOtherErrors(List<IStatus> errors) {
        data.setData(OTHER, errors);
    }

    /**
     * A single status, unlike the three error lists.
     */
    public IStatus getCustomError() {
        return (IStatus)data.getData(CUSTOM);
    }

    public void setCustomError(IStatus status) {
        data.setData(CUSTOM, status);
    }
}
