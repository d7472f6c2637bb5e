package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Asks the server for a blueprint definition (action "retrieveBlueprintDefinition"); the
 * response data is the blueprint element. Asked for a user's blueprints (user_id in place of
 * blueprint_id), the response data holds one blueprint element each.
 */
public class ClientBlueprintServerLookup {

	/**
	 * @param anonymous whether to ask without the user's credentials
	 */
	public static ClientBlueprintSnapshot lookupBlueprint(String blueprintID, boolean anonymous) throws CoreException {
		MaynstallActionRequest request = request("blueprint_id", blueprintID, anonymous); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			return new ClientBlueprintSnapshot(response.getResponseData(), System.currentTimeMillis());
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}

	public static List<ClientBlueprintSnapshot> lookupBlueprints(int userID) throws CoreException {
		MaynstallActionRequest request = request("user_id", String.valueOf(userID), false); //$NON-NLS-1$
		try {
			List<ClientBlueprintSnapshot> blueprints = new ArrayList<ClientBlueprintSnapshot>();
			for (Element blueprint : MaynstallElements.findChildren(request.execute().getResponseData(), "blueprint")) //$NON-NLS-1$
				blueprints.add(new ClientBlueprintSnapshot(blueprint, System.currentTimeMillis()));
			return blueprints;
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}

	/** The request for a blueprint definition by one attribute, without the user's credentials when anonymous. */
	private static MaynstallActionRequest request(String attribute, String value, boolean anonymous) {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("retrieveBlueprintDefinition"); //$NON-NLS-1$
		request.getRequestData().setAttribute(attribute, value);
		if (anonymous)
			request.getRequestData().setAttribute("_authenticate", Boolean.FALSE.toString()); //$NON-NLS-1$
		return request;
	}
}
