package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackResponse;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Version;

/**
 * Answers api/pack/build: the uploaded pack file (as SoftwarePackStore reads it: software-pack.xml
 * with the one version it brings, and that version's files) becomes the pack version of the
 * request: its version is the internal version with the qualifier, its branding's version the
 * public one. It is then installed as api/pack/install installs a pack file (APIInstallPackHandler:
 * in the background, reported by an alert whose task is the request's id). A file that is no pack
 * file, of another pack, or an internal version that is none, is refused.
 */
class APIBuildPackHandler implements IWebServiceHandler<APIBuildPackRequest> {

	public IDeliveryWebServiceResponse handle(APIBuildPackRequest request, Map<String, byte[]> streams) throws Exception {
		APIBuildPackResponse response = new APIBuildPackResponse();
		File upload = UploadStore.getInstance().getFile(request.getUploadedAt());
		if (upload == null)
			return MetaAreaObjects.noUpload(response, request.getUploadedAt());
		Version internal = MetaAreaObjects.parseVersion(request.getVersionInternal());
		if (internal == null)
			return MetaAreaObjects.error(response, 0, "The internal version " + request.getVersionInternal() + " is no version"); //$NON-NLS-1$ //$NON-NLS-2$
		ByteArrayOutputStream built = new ByteArrayOutputStream();
		try (ZipFile zip = new ZipFile(upload); ZipOutputStream out = new ZipOutputStream(built)) {
			ZipEntry descriptor = zip.getEntry(SoftwarePackStore.PACK_FILE);
			SoftwarePack pack = descriptor == null ? null
					: DeliveryMarshaller.getInstance().unmarshalFromInputStream(SoftwarePack.class, zip.getInputStream(descriptor), false);
			if (pack == null || pack.getVersions() == null || pack.getVersions().size() != 1 || request.getPackID() == null
					|| !request.getPackID().equals(pack.getId()))
				return MetaAreaObjects.error(response, 0, "The upload is no pack file of " + request.getPackID() + " with one version"); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwarePackVersion version = pack.getVersions().first();
			pack.getVersions().clear();
			version.setVersion(new Version(internal.getMajor(), internal.getMinor(), internal.getMicro(),
					request.getVersionQualifier() == null ? internal.getQualifier() : request.getVersionQualifier()));
			if (request.getVersionPublic() != null) {
				if (version.getBranding() == null)
					version.setBranding(new SoftwarePackVersionBranding());
				version.getBranding().setVersion(request.getVersionPublic());
			}
			pack.getVersions().add(version);
			for (ZipEntry entry : Collections.list(zip.entries())) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry == descriptor || entry.getName().equals(SoftwarePackStore.PACK_FILE))
					out.write(MetaStore.marshal(pack));
				else {
					try (InputStream in = zip.getInputStream(entry)) {
						in.transferTo(out);
					}
				}
			}
		} catch (ZipException | DeliverySerializationException e) {
			return MetaAreaObjects.error(response, 0, "The upload is no pack file: " + e.getMessage()); //$NON-NLS-1$
		}
		UploadStore.getInstance().remove(request.getUploadedAt().getKey());
		APIInstallPackRequest install = new APIInstallPackRequest();
		install.setAuthentication(MetaAreaObjects.issuedKey(request));
		install.setRequestID(request.getRequestID());
		install.setPackID(request.getPackID());
		install.setUploadedAt(UploadStore.getInstance().write(null, 0, built.toByteArray(), true));
		response.setStatus(((AbstractDeliveryWebServiceResponse) new APIInstallPackHandler().handle(install, streams)).getStatus());
		return response;
	}
}
