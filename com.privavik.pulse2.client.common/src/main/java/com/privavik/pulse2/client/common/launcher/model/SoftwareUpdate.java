/*
 * Describes one change between two installable units: a missing old unit means an addition, a
 * missing new unit means a removal, and both present mean a replacement. Identity is a string
 * built from each unit's ID and version, computed once and cached, and both equals and hashCode
 * rely on it.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SoftwareUpdate implements IPulseSoftwareUpdate {

    private final IInstallableUnit oldIU;
    private final IInstallableUnit newIU;
    private String id;
    
    public SoftwareUpdate(IInstallableUnit oldIU, IInstallableUnit newIU) {
        this.oldIU = oldIU;
        this.newIU = newIU;
    }
    
    public SoftwareUpdateType getType(){
    	if ( oldIU == null ) {
    		return SoftwareUpdateType.ADD;
		} else if ( newIU == null ) {
			return SoftwareUpdateType.DELETE;
		} else {
			return SoftwareUpdateType.REPLACE;
		} 
    }

    public static SoftwareUpdate createUpdate(InstallableUnitOperand iuOperand) {
        // Takes the operand's first unit as the old one and its second as the new one.
        return SoftwareUpdate.createUpdate(iuOperand.first(), iuOperand.second());
    }
    
    public static SoftwareUpdate createUpdate(IInstallableUnit oldIU, IInstallableUnit newIU) {
        return new SoftwareUpdate(oldIU, newIU);
    }
    
    public IInstallableUnit getOldIU() {
        return oldIU;
    }
    
    public IInstallableUnit getNewIU() {
        return newIU;
    }
    
    /**
     * Shows IDs only, without versions: "{a,b}" for a replacement and "{a}" when only one side
     * exists.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        if ( oldIU != null ) {
            sb.append(oldIU.getId());
        }
        if ( newIU != null ) {
            if ( sb.length() > 1 ) {
                sb.append(",");
            }
            sb.append(newIU.getId());
        }
        sb.append("}");
        return sb.toString();
    }
    
    public String getId() {
        // Cached on the first call; the units are final, so the string cannot go stale. An
        // addition of unit x at version 1.0 gives "/x:1.0", and a replacement gives
        // "old:ver/new:ver".
        if ( id == null ) {
            StringBuffer sb = new StringBuffer();
            
            if ( oldIU != null ) {
    			appendIU(sb, oldIU);
    		}
            
            sb.append('/');
            
    		if ( newIU != null ) {
    			appendIU(sb, newIU);
    		}
    		
            this.id = sb.toString();
        }
        return id;
    }
    
    @Override
    public boolean equals(Object obj) {
	    if ( obj == this ) { 
	    	return true; 
	    }
	    if ( obj == null ) { 
	    	return false; 
	    }
	    if ( obj instanceof SoftwareUpdate ) {
	    	SoftwareUpdate su = (SoftwareUpdate)obj;
	    	return getId().equals(su.getId());
	    } else {
	    	return false;
	    }
    }
    
    @Override
	public int hashCode() {
    	return getId().hashCode();
	}
    
	private void appendIU(StringBuffer sb, IInstallableUnit iu) {
		sb.append(iu.getId());
		sb.append(":");
		sb.append(iu.getVersion());
	}

}
