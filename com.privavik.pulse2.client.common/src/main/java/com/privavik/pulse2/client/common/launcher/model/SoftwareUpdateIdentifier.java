/*
 * Describes a software update by launcher software identifiers for its old and new sides instead
 * of installable units, with a side null when absent. It is built either from a SoftwareUpdate,
 * converting each unit present, or directly from two identifiers, and it compares by both sides.
 */
package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SoftwareUpdateIdentifier {
    private final LauncherSoftwareIdentifier oldIdentifier;
    private final LauncherSoftwareIdentifier newIdentifier;
    
    public SoftwareUpdateIdentifier(SoftwareUpdate update) {
        IInstallableUnit oldIU = update.getOldIU();
        if (oldIU == null) {
            oldIdentifier = null;
        } else {
            oldIdentifier = new LauncherSoftwareIdentifier(oldIU);
        }
        IInstallableUnit newIU = update.getNewIU();
        if (newIU == null) {
            newIdentifier = null;
        } else {
            newIdentifier = new LauncherSoftwareIdentifier(newIU);
        }
    }
    
    public SoftwareUpdateIdentifier(LauncherSoftwareIdentifier oldIdentifier, LauncherSoftwareIdentifier newIdentifier) {
        this.oldIdentifier = oldIdentifier;
        this.newIdentifier = newIdentifier;
    }
    
    public LauncherSoftwareIdentifier getOldIdentifier() {
        return oldIdentifier;
    }
    
    public LauncherSoftwareIdentifier getNewIdentifier() {
        return newIdentifier;
    }
    
    public boolean equals(Object object) {
    	if (object == this)
    		return true;
    	if (object == null)
    		return false;

    	if (object instanceof SoftwareUpdateIdentifier) {
    		SoftwareUpdateIdentifier suid = (SoftwareUpdateIdentifier) object;
    		// Sides are compared null-safely: two null sides match, a null and a non-null side do
    		// not, and otherwise the identifiers' equals decides.
    		if ( (oldIdentifier == null) && (suid.oldIdentifier != null) ) {
				return false;
			}
    		if ( (oldIdentifier != null) && ! oldIdentifier.equals(suid.oldIdentifier) ) {
				return false;
			}
    		if ( (newIdentifier == null) && (suid.newIdentifier != null) ) {
				return false;
			} 
    		if ( (newIdentifier != null) && ! newIdentifier.equals(suid.newIdentifier) ) {
				return false;
			}
    		
    		return true;
    	} else {
    		return false;
    	}
    }

    public int hashCode() {
    	// Any update with no new side hashes to 0 whatever its old side. Otherwise the result is
    	// the new hash plus 17 times the old hash, with a null old side counting as 0. Equal
    	// objects have equal sides, so their hashes agree.
    	return newIdentifier == null ? 0
    			: newIdentifier.hashCode() + 17 * (oldIdentifier == null ? 0 : oldIdentifier.hashCode());
    }
}
