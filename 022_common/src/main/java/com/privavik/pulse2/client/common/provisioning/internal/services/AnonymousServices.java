package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Moves the blueprints an anonymous user made on this client (user -1) to the user who has now
 * logged in.
 */
public class AnonymousServices {

	public static void migrateClientOnlyAnonymousProfiles(int userID, IProgressMonitor monitor) {
		for (ClientBlueprint blueprint : ClientBlueprintServices.getClientBlueprints(-1, monitor)) {
			try {
				Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element element = blueprint.getDefinition().toElement(doc);
				element.setAttribute("user", String.valueOf(userID)); //$NON-NLS-1$
				ClientBlueprint migrated = new ClientBlueprint(new ClientBlueprintSnapshot(element, System.currentTimeMillis()),
						(ClientBlueprintSnapshot) blueprint.getInstalledMeta(), blueprint.isOrphanedFromServer());
				migrated.persist(monitor);
			} catch (javax.xml.parsers.ParserConfigurationException e) {
				Logger.getLogger(AnonymousServices.class.getName()).warning("Could not migrate " + blueprint.getPrimaryID()); //$NON-NLS-1$
			}
		}
	}
}
