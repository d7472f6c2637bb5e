/*
 * Finds and loads the catalog this client keeps for a realm. getCatalogFile maps a realm ID to its
 * XML file under the configuration directory. getCatalog parses that file into a ClientCatalog, or
 * returns an empty catalog when the file does not exist. getCatalogForBlueprint only forwards the
 * blueprint's realm ID. Any failure while reading an existing file is rethrown as a CoreException
 * that names the file.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The catalogs of the realms, as kept on this client: catalogs/&lt;realm&gt;.xml in the
 * provisioning folder of the configuration. A realm without one has an empty catalog.
 */
public class ClientCatalogServices {

	/**
	 * The path is rebuilt from the configuration directory on each call and is not checked for
	 * existence; realm 7, for example, maps to catalogs/7.xml.
	 */
	public static File getCatalogFile(int realmID) {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning/catalogs/" + realmID + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static ClientCatalog getCatalogForBlueprint(IClientBlueprintMeta blueprint) throws CoreException {
		return getCatalog(blueprint.getRealmID());
	}

	public static ClientCatalog getCatalog(int realmID) throws CoreException {
		File file = getCatalogFile(realmID);
		// A missing file is not an error here: the realm gets a new catalog built from its ID
		// alone.
		if (!file.exists())
			return new ClientCatalog(realmID);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations refused, a catalog that contains one fails to parse. That
			// failure lands in the catch below, as does a parser that rejects this feature.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			return new ClientCatalog(f.newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			// Parse, I/O and parser configuration errors all become one ERROR status, with the
			// original exception kept as its cause.
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Could not read the catalog " + file, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
