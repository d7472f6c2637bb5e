/*
 * Asks the server whether the current user may build the installer described by a definition, and
 * records the answer as errors or info messages in a BaseResult. A blueprint taken from an
 * existing installer is checked only at the EARLY stage. A blueprint from a catalog is checked
 * only at the LATE stage, which reads the blueprint metadata. Definitions without a profile skip
 * the check. The definition passed in is always the one returned, and after a successful installer
 * check its blueprint ID is set from the server's answer.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

/**
 * This class runs authorization checks against the server for building installers. 
 */
public class InstallerAuthorizationChecks {
	
	/**
	 * Meta is read only in the LATE stage, for catalog blueprints; the EARLY callers pass null.
	 */
	public static enum Stage { EARLY, LATE }

	public MInstallerDefinition ensureBuildCanProceed( MInstallerDefinition definition, BaseResult result, Stage stage, IClientBlueprintMeta meta ) {
		if ( definition.getInstallDefinition().getProfile() == null ) {
			// just skip
			return definition;
		}
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction( "getInstallerBuildAuthorization" );
		MInstallBlueprint blueprint = definition.getInstallDefinition().getProfile().getBlueprint();
		boolean fromInstaller = false;
		String installerGuid = null;
		if ( blueprint.getBlueprintFromInstaller() != null ) {
			if ( stage != Stage.EARLY ) {
				return definition;
			}
			installerGuid = blueprint.getBlueprintFromInstaller().getGuid();
			request.getRequestData().setAttribute( "installer-guid", installerGuid );
			fromInstaller = true;
		} else if ( blueprint.getBlueprintFromCatalog() != null ) {
			if ( stage != Stage.LATE ) {
				return definition;
			}
			String primaryID = meta.getPrimaryID();
			// Catalog blueprints are sent by their ID without the prefix, so primary ID rb-42 is
			// sent as blueprint-id 42. Any other prefix adds an error, and no request is made.
			if ( primaryID.startsWith( "rb-" ) ) {
				request.getRequestData().setAttribute( "blueprint-id", primaryID.substring("rb-".length()) );
			} else {
				result.addError("Profile snapshot must have an rb- primary ID, but the primary ID is: " + primaryID);
				return definition;
			}
		}

		MaynstallActionResponse response;
		try {
			// Both kinds of network failure give the same error, and the definition is returned
			// unchanged.
			response = request.execute();
		} catch (HttpErrorResponse e) {
			result.addError("Could not contact server to ensure build rights.", e);
			return definition;
		} catch (IOException e) {
			result.addError("Could not contact server to ensure build rights.", e);
			return definition;
		}
		Element respData = response.getResponseData();
		// Both flags must be the literal string true; a missing attribute reads as an empty string
		// and so denies the build.
		if ( !"true".equals(respData.getAttribute( "can-create-installers" )) ) {
			result.addError("You are not authorized to build installers");
			return definition;
		}
		if ( !"true".equals(respData.getAttribute( "can-create-this-installer" )) ) {
			if ( installerGuid != null ) {
				result.addError("You are not authorized to build installers with GUID: " + installerGuid);
			} else {
				result.addError("You are not authorized to build installers for this blueprint.");
			}
			return definition;
		}
		
		// A REGISTERED content control type reports both installer and registration expiry; any
		// other type is treated as a trial and reports only the installer expiry.
		if ( "REGISTERED".equals(respData.getAttribute( "installer-content-control-type" )) ) {
			result.addInfo("Installer will be a fully functional installer.");
			result.addInfo( getInstallerExpirationMessage( respData, "installer-expiration" ) );
			result.addInfo( getRegistrationExpirationMessage( respData, "registration-expiration" ) );
		} else {
			result.addInfo("Installer will be a trial installer.");
			result.addInfo( getInstallerExpirationMessage( respData, "installer-expiration" ) );
		}
		
		if ( fromInstaller ) {
			// Stores the blueprint ID that the server resolved for the installer GUID on the same
			// definition object.
			String primaryID = respData.getAttribute( "blueprint-id" );
			blueprint.getBlueprintFromInstaller().setBlueprintID( primaryID );
		}
		return definition;
	}

	
	/**
	 * Expects either never-expires or a millisecond count as text. Anything else makes
	 * Long.parseLong throw NumberFormatException, which escapes ensureBuildCanProceed.
	 */
	private String getRegistrationExpirationMessage( Element data, String attribute ) {
		String dateValue = data.getAttribute(attribute);
		if ( "never-expires".equals( dateValue )) {
			return "Your fully-functional installer builder rights will not expire.";
		} else {
			// A Number given to a date format element is read as milliseconds and formatted in the
			// long date style of the default locale and time zone.
			return MessageFormat.format("Your fully-functional installer building rights will expire {0,date,long}.", Long.parseLong(dateValue));
		}
	}


	/**
	 * Follows the same parsing rules as getRegistrationExpirationMessage, applied to the
	 * installer's own expiry.
	 */
	private String getInstallerExpirationMessage( Element data, String attribute ) {
		String dateValue = data.getAttribute(attribute);
		if ( "never-expires".equals( dateValue )) {
			return "Installer will not expire.";
		} else {
			return MessageFormat.format("Installer will expire {0,date,long}.", Long.parseLong(dateValue));
		}
	}
}
