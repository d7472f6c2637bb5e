package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;

/**
 * Asks the server for a blueprint definition (action "retrieveBlueprintDefinition"); the
 * response data is the blueprint element.
 */
public class ClientBlueprintServerLookup {

	/**
	 * @param anonymous whether to ask without the user's credentials
	 */
	public static ClientBlueprintSnapshot lookupBlueprint(String blueprintID, boolean anonymous) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("retrieveBlueprintDefinition"); //$NON-NLS-1$
		request.getRequestData().setAttribute("blueprint_id", blueprintID); //$NON-NLS-1$
		if (anonymous)
			request.getRequestData().setAttribute("_authenticate", Boolean.FALSE.toString()); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			return new ClientBlueprintSnapshot(response.getResponseData(), System.currentTimeMillis());
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}
}
