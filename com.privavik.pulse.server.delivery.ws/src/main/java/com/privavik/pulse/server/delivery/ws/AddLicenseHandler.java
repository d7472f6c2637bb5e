package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers licenses/add. The uploaded file must read as a licence through
 * LicensesServices.secureRead, whose signature check decides: a file that holds no licence is
 * INVALID_LICENSE_PACK, one whose entries are not signed by the licence key CORRUPT_LICENSES. A
 * licence must not have expired (NO_VALID_LICENSES), must be for this server's host
 * (INCORRECT_SERVER_URL) and, while the server has no server licence, be one
 * (NO_SERVER_LICENSE). It is then kept where LicensesServices reads the licences
 * (system-config/private/licenses) and its license.xml goes to licenses/ for the consoles.
 */
class AddLicenseHandler implements IWebServiceHandler<AddLicenseRequest> {

	static final String LICENSES = ServerDataFiles.PRIVATE + "licenses/"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(AddLicenseRequest request, Map<String, byte[]> streams) throws Exception {
		AddLicenseResponse response = new AddLicenseResponse();
		if (streams.size() != 1)
			return MetaAreaObjects.error(response, AddLicenseResponse.INVALID_LICENSE_PACK, "One licence file is expected"); //$NON-NLS-1$
		String name = new File(streams.keySet().iterator().next()).getName();
		byte[] content = streams.get(streams.keySet().iterator().next());
		License license;
		try {
			LicensesServices.LicenseListener listener = LicensesServices.getInstance().new LicenseListener();
			LicensesServices.getInstance().secureRead(new ByteArrayInputStream(content), listener);
			license = listener.getLicense();
		} catch (SecurityException e) {
			return MetaAreaObjects.error(response, AddLicenseResponse.CORRUPT_LICENSES, name + " is not a signed licence: " + e.getMessage()); //$NON-NLS-1$
		} catch (Exception e) {
			return MetaAreaObjects.error(response, AddLicenseResponse.INVALID_LICENSE_PACK, name + " is no licence: " + e); //$NON-NLS-1$
		}
		if (license == null)
			return MetaAreaObjects.error(response, AddLicenseResponse.INVALID_LICENSE_PACK, name + " holds no licence"); //$NON-NLS-1$
		if (license.isExpired()) {
			response.setExpiredOn(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(license.getExpiresOn())));
			return MetaAreaObjects.error(response, AddLicenseResponse.NO_VALID_LICENSES, name + " expired on " + response.getExpiredOn()); //$NON-NLS-1$
		}
		String expected = "http://" + System.getProperty("server.hostname") + ":" + System.getProperty("listening.port") + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		if (license.getServerURL() != null && !isThisServer(license.getServerURL())) {
			response.setExpectedURL(expected);
			return MetaAreaObjects.error(response, AddLicenseResponse.INCORRECT_SERVER_URL, name + " is for " + license.getServerURL() + ", not " + expected); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!isServerLicense(license) && LicensesServices.getInstance().getServerLicenses().isEmpty())
			return MetaAreaObjects.error(response, AddLicenseResponse.NO_SERVER_LICENSE, name + " is no server licence, and this server has none"); //$NON-NLS-1$
		try {
			MetaStore.getInstance().writeFile(LICENSES + name, content);
		} catch (IOException e) {
			return MetaAreaObjects.error(response, AddLicenseResponse.COPY_FAIL, "Unable to keep " + name + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		MetaStore.getInstance().writeObject("licenses/" + name.replaceFirst("\\.[^.]*$", "") + "/license.xml", license); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		MetaStore.publishSync(null);
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	private static boolean isServerLicense(License license) {
		if (license.getEnablements() != null)
			for (LicenseEnablement enablement : license.getEnablements())
				if (enablement instanceof LicenseServerEnablement)
					return true;
		return false;
	}

	/**
	 * @return whether the URL's host is the server's host name or that of one of its web mappings
	 */
	private static boolean isThisServer(String url) throws Exception {
		String host = URI.create(url).getHost();
		if (host == null)
			return false;
		if (host.equalsIgnoreCase(System.getProperty("server.hostname"))) //$NON-NLS-1$
			return true;
		ServerRuntime runtime = ServerDataFiles.readServerRuntime();
		if (runtime.getWebMappings() != null && runtime.getWebMappings().getWebMappings() != null)
			for (ServerRuntimeWebMapping mapping : runtime.getWebMappings().getWebMappings())
				if (host.equalsIgnoreCase(URI.create(mapping.getURI()).getHost()))
					return true;
		return false;
	}
}
