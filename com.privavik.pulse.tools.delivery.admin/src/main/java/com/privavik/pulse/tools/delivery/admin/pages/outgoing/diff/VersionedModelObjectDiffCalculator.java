/*
 * Picks the diff calculator that matches the runtime type of the first revision and returns the
 * display entries that calculator computes. getDiffs tests revision1 against each supported model
 * type and builds the matching calculator with both revisions cast to that type. It then asks that
 * calculator for its changes. Third-party library software is handled without a calculator and
 * yields one generic entry. The class keeps no state of its own, and callers reach the shared
 * object through getInstance.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.LibrariesKeys;

import java.util.HashSet;
import java.util.Set;

public class VersionedModelObjectDiffCalculator {
	
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static VersionedModelObjectDiffCalculator instance = null;
	
	private VersionedModelObjectDiffCalculator() {
	}
	
	public static VersionedModelObjectDiffCalculator getInstance() {
		if (instance == null) {
			instance = new VersionedModelObjectDiffCalculator();
		}
		
		return instance;
	}
	
	/**
	 * revision2 is cast to the same type as revision1, so a non-null revision2 of another type
	 * throws ClassCastException. A null revision2 is passed through, which lets each calculator
	 * report revision1 as new.
	 */
	public Set<VersionedModelObjectChanges> getDiffs(VersionedModelObject revision1, VersionedModelObject revision2) {
		IDiffCalculator diffCalculator = null;
		
		// The type checks are separate ifs rather than an else chain, so an object matching more
		// than one type would get the calculator of the last matching check.
		if (revision1 instanceof DeliveryPackage) {
			if (revision2 != null) {
				diffCalculator = new DeliveryPackageDiffCalculator((DeliveryPackage) revision1, (DeliveryPackage) revision2);	
			} else {
				diffCalculator = new DeliveryPackageDiffCalculator((DeliveryPackage) revision1, null);
			}
		}
		
		if (revision1 instanceof AccessPolicy) {
			if (revision2 != null) {
				diffCalculator = new AccessPoliciesDiffCalculator((AccessPolicy) revision1, (AccessPolicy) revision2);
			} else {
				diffCalculator = new AccessPoliciesDiffCalculator((AccessPolicy) revision1, null);
			}
		}
		
		if (revision1 instanceof SecurityPolicy) {
			if (revision2 != null) {
				diffCalculator = new SecurityPoliciesDiffCalculator((SecurityPolicy) revision1, (SecurityPolicy) revision2);
			} else {
				diffCalculator = new SecurityPoliciesDiffCalculator((SecurityPolicy) revision1, null);
			}
		}
		
		if (revision1 instanceof DelegationPolicy) {
			if (revision2 != null) {
				diffCalculator = new DelegationPoliciesDiffCalculator((DelegationPolicy) revision1, (DelegationPolicy) revision2);
			} else {
				diffCalculator = new DelegationPoliciesDiffCalculator((DelegationPolicy) revision1, null);
			}
		} 
		
		if (revision1 instanceof EnvironmentalPolicy) {
			if (revision2 != null) {
				diffCalculator = new EnvironmentalPoliciesDiffCalculator((EnvironmentalPolicy) revision1, (EnvironmentalPolicy) revision2);
			} else {
				diffCalculator = new EnvironmentalPoliciesDiffCalculator((EnvironmentalPolicy) revision1, null);
			}
		} 
			
		if (revision1 instanceof DeliveryGroup) {			
			if (revision2 != null) {
				diffCalculator = new DeliveryGroupDiffCalculator((DeliveryGroup) revision1, (DeliveryGroup) revision2);
			} else {
				diffCalculator = new DeliveryGroupDiffCalculator((DeliveryGroup) revision1, null);
			}
		} 
		
		if (revision1 instanceof SystemConfiguration ) {
			if (revision2 != null) {
				diffCalculator = new SystemConfigurationDiffCalculator((SystemConfiguration) revision1, (SystemConfiguration) revision2);
			} else {
				diffCalculator = new SystemConfigurationDiffCalculator((SystemConfiguration) revision1, null);
			}
		} 
			
		if (revision1 instanceof Marketplace) {
			if (revision2 != null) {
				diffCalculator = new SecureMarketplaceDiffCalculator((Marketplace) revision1, (Marketplace) revision2);
			} else {
				diffCalculator = new SecureMarketplaceDiffCalculator((Marketplace) revision1, null);
			}
		}
		
		// No calculator means one of two cases. Third-party library software gets one fixed entry
		// whatever revision2 holds. Any other type, or a null revision1 that fails every
		// instanceof test, returns null rather than an empty set.
		if (diffCalculator != null) {
			return diffCalculator.getDiffs();
		} else {
			if (revision1 instanceof ThirdPartyLibrarySoftware) {
				Set<VersionedModelObjectChanges> changes = new HashSet<VersionedModelObjectChanges>();
				changes.add(new VersionedModelObjectChanges(LibrariesKeys.THIRD_PARTY_LIBRARY_CHANGE_IMAGE, LibrariesKeys.THIRD_PARTY_LIBRARY_CHANGE_TITLE, LibrariesKeys.THIRD_PARTY_LIBRARY_CHANGE_SUBTITLE));
				return changes;
			} else {
				return null;
			}
		}
	}
}
