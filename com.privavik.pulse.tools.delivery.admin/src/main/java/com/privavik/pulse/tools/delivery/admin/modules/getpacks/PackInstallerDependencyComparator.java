/*
 * Orders pack installers so that a directly required pack comes before the pack that requires it,
 * and falls back to id order otherwise. For example, if A lists B's id among its requirements,
 * compare(A, B) returns 1 and compare(B, A) returns -1, so a sorted set holds B first. Only direct
 * requirements are checked, and null installers sort last.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;

import java.util.Comparator;
import java.util.SortedSet;

public class PackInstallerDependencyComparator implements Comparator<SoftwarePackInstaller> {

    @Override
    public int compare(SoftwarePackInstaller lhs, SoftwarePackInstaller rhs) {
        if (lhs == rhs) {
            return 0; // same instance
        }

        if (lhs == null) {
            return 1; // null goes last
        }

        if (rhs == null) {
            return -1; // null goes last
        }
        
        SortedSet<? extends IDValue> lhsRequirements = lhs.getRequirements();
        if (lhsRequirements != null && lhsRequirements.size() > 0) {
            for (IDValue val : lhsRequirements) {
                // lhs's requirements are checked here; rhs's requirements are checked below.
                if (val.getId().equals(rhs.getId())) {
                    return 1; // requirements first
                }
            }            
        }
                
        SortedSet<? extends IDValue> rhsRequirements = rhs.getRequirements();
        if (rhsRequirements != null && rhsRequirements.size() > 0) {
            for (IDValue val : rhsRequirements) {
                if (val.getId().equals(lhs.getId())) {
                    return -1; // requirements first
                }
            }
        }

        // Installers with no direct requirement link fall back to an id comparison. This also lets
        // a TreeSet tell them apart, since a result of 0 would make it drop one of them as a
        // duplicate.
        return CompareUtil.nullSafeCompare(lhs.getId(), rhs.getId());
    }

}
