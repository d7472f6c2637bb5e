/*
 * Keeps update-site errors as three status lists (tcp, http and other) plus one custom status,
 * each in the inherited context data under its own key. The three list getters share errors(kind),
 * while the custom error getter only casts. validate accepts every state.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateSiteErrorsContextImpl extends TypedContext
    implements IUpdateSiteErrorsContext {

    private static final String TCP = "tcp";
    private static final String HTTP = "http";
    private static final String OTHER = "other";
    private static final String CUSTOM ="custom";
    
    public UpdateSiteErrorsContextImpl() {
    }

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    /**
     * Unchecked cast: the element type of the list is not verified, so non-IStatus entries fail
     * only when read. A kind of error that no one has set reads as an empty list.
     */
    public List<IStatus> getTCPErrors() {
        return errors(TCP);
    }

    @SuppressWarnings("unchecked")
    private List<IStatus> errors(String kind) {
        // The key doubles as the error kind, so errors("tcp") reads what setTCPErrors stored. The
        // list from Collections.emptyList is immutable, so adding to a kind that was never set
        // throws UnsupportedOperationException.
        List<IStatus> errors = (List<IStatus>) data.getData(kind);
        return errors == null ? Collections.<IStatus> emptyList() : errors;
    }

    public void setTCPErrors(List<IStatus> errors) {
        data.setData(TCP, errors);
    }
    
    public List<IStatus> getHttpErrors() {
        return errors(HTTP);
    }

    public void setHttpErrors(List<IStatus> errors) {
        data.setData(HTTP, errors);
    }

    public List<IStatus> getOtherErrors() {
        return errors(OTHER);
    }

    public void setOtherErrors(List<IStatus> errors) {
        data.setData(OTHER, errors);
    }

    public IStatus getCustomError() {
        // Returns the raw stored value, with no empty default like the lists have.
        return (IStatus)data.getData(CUSTOM);
    }

    public void setCustomError(IStatus status) {
        data.setData(CUSTOM, status);
    }
}
