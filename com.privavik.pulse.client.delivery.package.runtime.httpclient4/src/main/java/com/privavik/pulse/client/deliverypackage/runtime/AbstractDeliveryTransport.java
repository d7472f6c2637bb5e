package com.privavik.pulse.client.deliverypackage.runtime;

import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportRequest;
import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A way of sending HTTP requests for the delivery package runtime. Activating a transport tells
 * ECF which of its file transfer providers to leave out (system property
 * {@link #ECF_EXCLUDE_PROPERTY}).
 */
public abstract class AbstractDeliveryTransport {

	public static final String ECF_EXCLUDE_PROPERTY = "org.eclipse.ecf.provider.filetransfer.excludeContributors"; //$NON-NLS-1$

	/**
	 * @return the id of the ECF file transfer provider this transport stands for
	 */
	protected abstract String getECFTransferFactoryID();

	/**
	 * @param properties the comma-separated providers ECF now leaves out, or null
	 * @return the providers ECF is to leave out while this transport is used, or null for none
	 */
	protected abstract String configureSystemExclusionProperty(String properties);

	public abstract TransportResponse execute(TransportRequest request, IProgressMonitor progressMonitor);

	/**
	 * Sets the ECF providers to leave out while this transport is used.
	 */
	public void activate() {
		String excluded = configureSystemExclusionProperty(System.getProperty(ECF_EXCLUDE_PROPERTY));
		if (excluded == null || excluded.length() == 0)
			System.clearProperty(ECF_EXCLUDE_PROPERTY);
		else
			System.setProperty(ECF_EXCLUDE_PROPERTY, excluded);
	}

	/**
	 * @return the list without this transport's ECF provider
	 */
	protected String removeHttpClientProvider(String properties) {
		List<String> ids = new ArrayList<String>(Arrays.asList(properties.split(","))); //$NON-NLS-1$
		ids.removeIf(id -> id.trim().equals(getECFTransferFactoryID()) || id.trim().length() == 0);
		return String.join(",", ids); //$NON-NLS-1$
	}

	/**
	 * @return the User-Agent the transports send
	 */
	public static String getUserAgentValue() {
		return "Pulse/" + System.getProperty("com.privavik.pulse.client.version", "2") + " (" + System.getProperty("os.name") + "; Java " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ System.getProperty("java.version") + ')'; //$NON-NLS-1$
	}
}
