/*
 * Keeps one shared, mutable package reference in an instance created eagerly when the class loads;
 * reset clears it to null, which getLastSelected then returns.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

/**
 * Singleton holding the last selected delivery package.
 */
public class SelectedDeliveryPackage {
	private static SelectedDeliveryPackage instance = new SelectedDeliveryPackage();
	
	public static SelectedDeliveryPackage getInstance(){
		return instance;
	}
	
	private DeliveryPackage deliveryPackage;
	
	private SelectedDeliveryPackage(){
		
	}

	public DeliveryPackage getLastSelected() {
		return deliveryPackage;
	}
	
	/**
	 * Returns its argument so callers can store and use a package in one expression.
	 */
	public DeliveryPackage setLastSelected(DeliveryPackage pkg){
		deliveryPackage = pkg;
		return pkg;
	}
	
	public void reset(){
		deliveryPackage = null;
	}
}
