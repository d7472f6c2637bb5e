package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.sdcagent.SDCAgentPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentRequest;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Answers sdcagent/packages with the packages that the agent's user can install: the promoted
 * packages of the meta area delivered to a group the user is a member or an admin of (every one
 * for a system admin), each with its title and its page on this server's portal
 * ("/portal/p/ID/TITLE/"). The OS is not a property of a package, so every OS gets the same list.
 */
class SDCAgentHandler implements IWebServiceHandler<SDCAgentRequest> {

	public IDeliveryWebServiceResponse handle(SDCAgentRequest request, Map<String, byte[]> streams) throws Exception {
		ResolvedUser user = request.getUser();
		Set<String> groups = new HashSet<String>();
		if (user != null && user.getMembersOfGroups() != null)
			groups.addAll(user.getMembersOfGroups());
		if (user != null && user.getAdminsOfGroups() != null)
			groups.addAll(user.getAdminsOfGroups());
		SortedSet<SDCAgentPackage> packages = new TreeSet<SDCAgentPackage>();
		for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
			if (MetaAreaObjects.getLatestPromotion(deliveryPackage.getId()) == null
					|| !(user != null && user.isSystemAdmin() || APIFindPackagesHandler.inGroup(deliveryPackage, groups)))
				continue;
			SDCAgentPackage agentPackage = new SDCAgentPackage();
			agentPackage.setId(deliveryPackage.getId());
			agentPackage.setTitle(MetaAreaObjects.getTitle(deliveryPackage));
			agentPackage.setUrl(WSType.PORTALEND.getPrefix() + "/p/" + URLEncoder.encode(deliveryPackage.getId(), StandardCharsets.UTF_8) + "/" //$NON-NLS-1$ //$NON-NLS-2$
					+ URLEncoder.encode(agentPackage.getTitle(), StandardCharsets.UTF_8) + "/"); //$NON-NLS-1$
			packages.add(agentPackage);
		}
		SDCAgentResponse response = new SDCAgentResponse();
		response.setPackages(packages);
		return response;
	}
}
