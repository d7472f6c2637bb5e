package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageResponse;
import com.privavik.pulse.common.delivery.ws.cloud.PackageWorkspaceTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Answers create/package: a new package of the meta area under the id user-package, made from the
 * template package (its configuration, packs and software), named package-name, keeping of the
 * template's workspace tasks those named (by file name; all when none are named) with their files,
 * delivered to the group named group-name (by name or id), with the software of the installed packs
 * named in extra-software and the security policy security-override. It is committed as the
 * package's first version, promoted when the request says so and the server's licences allow it
 * (APIPromotePackageHandler.Licenses); the consoles are told to sync. An id
 * in use, an unknown template, group, task, software or policy is refused.
 */
class CreateDeliveryPackageHandler implements IWebServiceHandler<CreateDeliveryPackageRequest> {

	public IDeliveryWebServiceResponse handle(CreateDeliveryPackageRequest request, Map<String, byte[]> streams) throws Exception {
		CreateDeliveryPackageResponse response = new CreateDeliveryPackageResponse();
		String id = request.getUserPackage();
		if (!MetaAreaObjects.isId(id))
			return MetaAreaObjects.error(response, 0, "The new package needs an id (user-package)"); //$NON-NLS-1$
		if (request.getPackageName() == null || request.getPackageName().trim().isEmpty())
			return MetaAreaObjects.error(response, 0, "The new package needs a name (package-name)"); //$NON-NLS-1$
		MetaStore store = MetaStore.getInstance();
		String folder = MetaAreaObjects.PACKAGES + "/" + id; //$NON-NLS-1$
		synchronized (store) {
			if (store.getFile(folder).exists())
				return MetaAreaObjects.error(response, 0, "There is a package " + id + " already"); //$NON-NLS-1$ //$NON-NLS-2$
			DeliveryPackage deliveryPackage = request.getTemplatePackage() == null ? new DeliveryPackage()
					: MetaAreaObjects.getPackage(request.getTemplatePackage());
			if (deliveryPackage == null)
				return MetaAreaObjects.packageNotFound(response, request.getTemplatePackage());
			deliveryPackage.setId(id);
			if (deliveryPackage.getBranding() == null)
				deliveryPackage.setBranding(new DeliveryPackageBranding());
			deliveryPackage.getBranding().setTitle(request.getPackageName().trim());

			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Set<String> wanted = new HashSet<String>();
			if (request.getWorkspaceTasks() != null) {
				for (PackageWorkspaceTask task : request.getWorkspaceTasks())
					wanted.add(task.getFileName());
			}
			if (deliveryPackage.getWorkspaceTasks() != null && deliveryPackage.getWorkspaceTasks().getTasks() != null) {
				for (Iterator<DeliveryPackageWorkspaceTask> tasks = deliveryPackage.getWorkspaceTasks().getTasks().iterator(); tasks.hasNext();) {
					DeliveryPackageWorkspaceTask task = tasks.next();
					String name = task.getPath() == null ? null : task.getPath().substring(task.getPath().lastIndexOf('/') + 1);
					if (request.getWorkspaceTasks() != null && !wanted.remove(name)) {
						tasks.remove();
						continue;
					}
					byte[] content = store.read(MetaAreaObjects.PACKAGES + "/" + request.getTemplatePackage(), task.getPath(), null); //$NON-NLS-1$
					if (content != null)
						files.put(task.getPath(), content);
				}
			}
			if (!wanted.isEmpty())
				return MetaAreaObjects.error(response, 0, "The template has no workspace tasks " + wanted); //$NON-NLS-1$

			if (request.getGroupName() != null) {
				Set<String> group = APIFindPackagesHandler.resolve(Collections.singleton(request.getGroupName()), MetaAreaObjects.GROUPS);
				if (group.isEmpty())
					return MetaAreaObjects.error(response, 0, "No delivery group " + request.getGroupName()); //$NON-NLS-1$
				deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
				deliveryPackage.setGroupsForInclusionMode(new TreeSet<IDValue>());
				deliveryPackage.getGroupsForInclusionMode().add(new IDValue(group.iterator().next()));
			}
			if (request.getExtraSoftware() != null) {
				for (String software : request.getExtraSoftware()) {
					DeliveryPackageIncludeExposedSoftware included = findSoftware(software);
					if (included == null)
						return MetaAreaObjects.error(response, 0, "No installed pack exposes the software " + software); //$NON-NLS-1$
					if (deliveryPackage.getIncludedSoftware() == null)
						deliveryPackage.setIncludedSoftware(new TreeSet<DeliveryPackageIncludeExposedSoftware>());
					deliveryPackage.getIncludedSoftware().add(included);
				}
			}
			if (request.getSecurityOverride() != null) {
				if (!MetaAreaObjects.isId(request.getSecurityOverride())
						|| !store.getFile("metavc/policies/security/" + request.getSecurityOverride() + "/security-policy.xml").isFile()) //$NON-NLS-1$ //$NON-NLS-2$
					return MetaAreaObjects.error(response, 0, "No security policy " + request.getSecurityOverride()); //$NON-NLS-1$
				if (deliveryPackage.getPolicies() == null)
					deliveryPackage.setPolicies(new DeliveryPackagePolicies());
				deliveryPackage.getPolicies().setSecurityPolicy(new IDValue(request.getSecurityOverride()));
			}
			if (request.hasPromote() && !new APIPromotePackageHandler.Licenses().allow(response, deliveryPackage))
				return response;
			files.put(MetaAreaObjects.PACKAGE, MetaStore.marshal(deliveryPackage));
			String version = store.commit(folder, files, Collections.<String> emptySet(), AdminLoginHandler.getUser(request),
					"Created" + (request.getTemplatePackage() == null ? "" : " from " + request.getTemplatePackage()), request.hasPromote()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (request.hasPromote())
				PromotionService.getInstance().promoted(folder, version, false);
		}
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}

	/**
	 * The inclusion of the software (by its software id) from the latest version of the installed
	 * pack that exposes it; null when none does.
	 */
	private static DeliveryPackageIncludeExposedSoftware findSoftware(String softwareId) throws Exception {
		for (SoftwarePack pack : MetaAreaObjects.list(MetaAreaObjects.PACKS, MetaAreaObjects.PACK, SoftwarePack.class).values()) {
			SoftwarePackVersion latest = pack.getLatestVersion();
			if (latest != null && latest.getExposedSoftwareByID(softwareId) != null) {
				DeliveryPackageIncludeExposedSoftware included = new DeliveryPackageIncludeExposedSoftware();
				included.setId(softwareId);
				included.setReference(pack.getId());
				included.setVersion(latest.getVersion());
				return included;
			}
		}
		return null;
	}
}
