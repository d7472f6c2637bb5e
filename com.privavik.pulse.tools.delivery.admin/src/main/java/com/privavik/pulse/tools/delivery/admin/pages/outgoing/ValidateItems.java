/*
 * Collects validation findings for outgoing items. valid() is true only when all three item
 * strings are empty and neither flag is set.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

class ValidateItems {
	public String invalidItems = "";//$NON-NLS-1$
	public String noPromotedItems = "";//$NON-NLS-1$
	public String changedItems = "";//$NON-NLS-1$
	public boolean noEnvironmentalPolicy = false;
	public boolean noWebAddress = false;
	
	public boolean valid(){
		if(invalidItems.length() == 0 && noPromotedItems.length() == 0 && changedItems.length() == 0 && 
				!noEnvironmentalPolicy && !noWebAddress){
			return true;
		}else{
			return false;
		}
	}
}
