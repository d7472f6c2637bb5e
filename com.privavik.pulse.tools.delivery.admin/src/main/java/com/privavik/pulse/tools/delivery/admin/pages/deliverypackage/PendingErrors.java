/*
 * Model decorator that collects commit errors keyed by a string ID. Adding an error under an ID
 * that is already present replaces the earlier one. A reload of the model clears every error.
 * getErrors hands out the map itself, so callers see and can change the live contents.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.HashMap;
import java.util.Map;

public class PendingErrors implements IModelDecorator {
    /**
     * Keyed by string ID, so each ID holds at most one error.
     */
    private Map<String, CommitError> errorList = new HashMap<String, CommitError>();

    /**
     * Needs nothing from the model object or hint; the map starts empty.
     */
    @Override
    public void initialize(ModelObject mo, Object hint) {
    }

    public void modelReloaded() {
        clearErrors();
    }

    public void clearErrors() {
        errorList.clear();
    }
    
    public void addError(String stringId, String errorMessage, Object context) {
        errorList.put(stringId, new CommitError(stringId, errorMessage, context));
    }

    public void addError(String stringId, String errorMessage) {
        errorList.put(stringId, new CommitError(stringId, errorMessage));
    }
    
    public void removeError(String stringId) {
        errorList.remove(stringId);
    }
    
    public boolean hasErrors() {
        return !errorList.isEmpty();
    }

    public Map<String, CommitError> getErrors() {
        return errorList;
    }
}
