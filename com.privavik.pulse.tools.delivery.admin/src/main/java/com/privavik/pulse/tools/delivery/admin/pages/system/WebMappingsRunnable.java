/*
 * Validates each URI web mapping element in turn under a progress monitor, using one work unit per
 * element, and records whether all of them passed. WebMappingsDialog runs it in a progress dialog
 * and then reads isValid.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class WebMappingsRunnable implements IRunnableWithProgress {

    private List<URIWebMappingElement> uriMappings;
    /**
     * Starts true and can only be cleared, so it is true only if every element validated.
     */
    private boolean valid = true;

    WebMappingsRunnable(List<URIWebMappingElement> uriMappings) {
        this.uriMappings = uriMappings;
    }

    @Override
    public void run(IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Validating Mappings", uriMappings.size());
        for (URIWebMappingElement webMappingElement : uriMappings) {
            // The loop does not stop at the first failure, so validate runs for every element.
            if (!webMappingElement.validate(subMonitor.newChild(1))) {
                valid = false;
            }
        }
        monitor.done();
    }

    public boolean isValid() {
        return valid;
    }
}
