/*
 * Validates a full package title and returns the key of the first rule it breaks, or null if it
 * breaks none. It also serves as a JFace IInputValidator by turning that key into its configured
 * message.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import org.eclipse.jface.dialogs.IInputValidator;

public class DeliveryPackageTitleValidator implements IInputValidator {

	/**
	 * The title is rejected if it contains any of these characters anywhere; for example, "Pack
	 * #1" fails because of '#'.
	 */
	private static String ILLEGAL_CHARS = "\\/:*?\"<>|#;'$%^,";
	private IConfigurationContext context;

	public DeliveryPackageTitleValidator( IConfigurationContext context ) {
		this.context = context;
	}
	
	@Override
	public String isValid(  String title ) {
        TextKey key = validate( title, null );
        // For IInputValidator, null means the input is valid. No current package is supplied on
        // this path.
        return ( key == null ) ? null : context.get( key );
	}
	
	public TextKey validate( String title, DeliveryPackage currentPackage ) {
		title = title.trim();

        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        // Uniqueness is checked before every other rule, so a duplicate title reports "in use"
        // even when another rule would also fail.
        if ( !root.isPackageTitleUnique( title, currentPackage ) ) {
            return CreateDeliveryPackageBrandingKeys.ERROR_TITLE_IN_USE;
        }
        
		if ( title == null || title.length() < 1 ) {
			return CreateDeliveryPackageBrandingKeys.ERROR_TITLE_REQUIRED;
		}
		
		// Length is counted after trimming, so a title of 64 characters with extra spaces around
		// it still passes.
		if ( title.length() >  64 ) {
			return CreateDeliveryPackageBrandingKeys.ERROR_TITLE_TOO_LONG;
		}

		boolean illegal = false;
		for ( char ch : title.toCharArray() ) {
			if ( ILLEGAL_CHARS.indexOf( (int)ch ) != -1 ) {
				illegal = true;
				break;
			}
		}
		if ( illegal ) {
			return CreateDeliveryPackageBrandingKeys.ERROR_TITLE_ILLEGAL_CHARS;
		}

		return null;
	}
}
