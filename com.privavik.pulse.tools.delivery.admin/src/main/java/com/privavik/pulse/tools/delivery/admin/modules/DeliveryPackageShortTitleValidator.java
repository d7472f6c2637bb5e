/*
 * Checks a package short title against a fixed set of characters. It returns an error key when the
 * title fails, or null when it passes.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryPackageShortTitleValidator {

    public TextKey validate( String shortTitle ) {
        // Only ASCII letters, digits, dot, underscore and hyphen are allowed. The star also
        // accepts an empty string, so "" passes while "my pack" fails because of its space.
        Pattern shortTitlePattern = Pattern.compile( "[A-Za-z0-9\\._\\-]*" );
        Matcher matcher = shortTitlePattern.matcher( shortTitle );
        if ( !matcher.matches() ) {
            return PackageDetailsKeys.BRANDING_SHORT_TITLE_ILLEGAL;
        }
        return null;
    }

}
