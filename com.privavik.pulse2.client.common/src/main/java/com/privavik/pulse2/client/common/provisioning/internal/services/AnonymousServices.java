/*
 * Gives each blueprint stored for user -1 to the new user by rewriting its definition with the new
 * user id and persisting it. For each blueprint the definition is written to a fresh DOM element
 * and its user attribute is replaced. A new snapshot is then read back from that element with the
 * current time and wrapped with the old installed snapshot and orphan flag.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Moves the blueprints an anonymous user made on this client (user -1) to the user who has now
 * logged in.
 */
public class AnonymousServices {

	public static void migrateClientOnlyAnonymousProfiles(int userID, IProgressMonitor monitor) throws CoreException {
		for (ClientBlueprint blueprint : ClientBlueprintServices.getClientBlueprints(-1, monitor)) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element element = blueprint.getDefinition().toElement(doc);
				element.setAttribute("user", String.valueOf(userID)); //$NON-NLS-1$
				new ClientBlueprint(new ClientBlueprintSnapshot(element, System.currentTimeMillis()), blueprint.getInstalledSnapshot(),
						blueprint.isOrphanedFromServer()).persist(monitor);
			} catch (ParserConfigurationException e) {
				// A parser setup failure stops the loop; blueprints handled before it stay
				// persisted.
				throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
						"Could not migrate " + blueprint.getPrimaryID(), e)); //$NON-NLS-1$
			}
		}
	}
}
