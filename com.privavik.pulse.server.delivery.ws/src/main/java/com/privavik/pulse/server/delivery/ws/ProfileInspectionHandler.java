package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.CloudConnectSoftware;
import com.privavik.pulse.common.delivery.ws.cloud.ProfileInspectionRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ProfileInspectionResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers connect/profile/inspector: the request's streams hold an installation's p2 profile (its
 * XML, gzipped, or in a zip), whose installable units are matched against the installed packs.
 * The base is the pack version with the most of its components installed (the newest of equals;
 * its pack, title, family and versions); the software, what the packs expose whose roots are all installed; the template,
 * a package of the meta area built on that pack. Without a matching pack the answer is not a
 * success. The inspection is the conversion of its convert-id, which connect/package/convert/monitor
 * then reports as done.
 */
class ProfileInspectionHandler implements IWebServiceHandler<ProfileInspectionRequest> {

	/** The progress of the conversions inspected in this run, by convert-id */
	static final Map<String, Long> conversions = new ConcurrentHashMap<String, Long>();

	public IDeliveryWebServiceResponse handle(ProfileInspectionRequest request, Map<String, byte[]> streams) throws Exception {
		Map<String, String> units = new HashMap<String, String>();
		for (byte[] stream : streams.values())
			readUnits(stream, units);
		ProfileInspectionResponse response = new ProfileInspectionResponse();
		response.setSoftware(new ArrayList<CloudConnectSoftware>());
		SoftwarePack base = null;
		SoftwarePackVersion baseVersion = null;
		int most = 0;
		for (SoftwarePack pack : MetaAreaObjects.list(MetaAreaObjects.PACKS, MetaAreaObjects.PACK, SoftwarePack.class).values()) {
			for (SoftwarePackVersion version : pack.getVersions() == null ? new ArrayList<SoftwarePackVersion>() : pack.getVersions()) {
				int installed = 0;
				if (version.getComponents() != null && version.getComponents().getComponents() != null) {
					for (SoftwarePackVersionComponent component : version.getComponents().getComponents())
						installed += units.containsKey(component.getId()) ? 1 : 0;
				}
				if (installed > 0 && installed >= most) {
					base = pack;
					baseVersion = version;
					most = installed;
				}
			}
			for (ExposedSoftware software : pack.getAllExposedSoftware()) {
				boolean all = software.getInstallableRoots() != null && !software.getInstallableRoots().isEmpty();
				for (InstallableRoot root : all ? software.getInstallableRoots() : new ArrayList<InstallableRoot>())
					all &= units.containsKey(root.getId());
				if (all) {
					CloudConnectSoftware found = new CloudConnectSoftware();
					found.setId(software.getSoftwareId());
					found.setVersion(String.valueOf(pack.getLatestVersion().getVersion()));
					response.getSoftware().add(found);
				}
			}
		}
		if (base != null) {
			String title = baseVersion.getBranding() == null ? base.getId() : baseVersion.getBranding().getTitle();
			response.setSuccess(true);
			response.setBase(base.getId());
			response.setBaseName(title);
			response.setShortTitle(DeliveryPackageBranding.calculateShortTitle(title));
			response.setFlavor(baseVersion.getFamily());
			response.setFlavorName(title);
			response.setFlavorVersion(baseVersion.getBranding() == null ? null : baseVersion.getBranding().getVersion());
			response.setFlavorInternalVersion(String.valueOf(baseVersion.getVersion()));
			for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
				if (response.getTemplateGuid() == null && deliveryPackage.getPrimaryPack() != null && base.getId().equals(deliveryPackage.getPrimaryPack().getId()))
					response.setTemplateGuid(deliveryPackage.getId());
			}
		}
		if (request.getConvertId() != null && (request.isNewConvert() || conversions.containsKey(request.getConvertId())))
			conversions.put(request.getConvertId(), 100L);
		return response;
	}

	/**
	 * Adds the units (id, version) of a profile: p2 profile XML, gzipped or not, or a zip of such.
	 */
	private static void readUnits(byte[] content, Map<String, String> units) throws Exception {
		if (content.length > 1 && content[0] == 0x1f && (content[1] & 0xff) == 0x8b) {
			readUnits(new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes(), units);
		} else if (content.length > 1 && content[0] == 'P' && content[1] == 'K') {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory())
					readUnits(zip.readAllBytes(), units);
			}
		} else {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			NodeList list;
			try {
				list = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getElementsByTagName("unit"); //$NON-NLS-1$
			} catch (org.xml.sax.SAXException e) {
				throw new IOException("Not a p2 profile: " + e.getMessage(), e); //$NON-NLS-1$
			}
			for (int i = 0; i < list.getLength(); i++) {
				Element unit = (Element) list.item(i);
				if (unit.hasAttribute("id")) //$NON-NLS-1$
					units.put(unit.getAttribute("id"), unit.getAttribute("version")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
