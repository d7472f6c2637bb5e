package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsResponse;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredApplication;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredProduct;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredSplashBundle;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers packages/rcpids: the ids an RCP product of a package can be built from, found in the
 * bundles of the package's p2 sites. The sites are the download addresses of its packs and
 * libraries ({@code .../dl/site/ID/VERSION[/PATH]}), read from the server's storage of that pack
 * version ("packs/ID/VERSION/PATH") or library version ("libraries/ID/VERSION/site/PATH"), or local
 * file: sites. In each site's bundles (plugins/*.jar), an org.eclipse.core.runtime.applications
 * extension is an application (BUNDLE.ID), an org.eclipse.core.runtime.products extension a
 * product (BUNDLE.ID, with its application) and a bundle holding splash.bmp a splash bundle. The
 * sites are local, so the answer is never "still discovering".
 */
class DiscoverRcpIDsHandler implements IWebServiceHandler<DiscoverRcpIDsRequest> {

	private static final String APPLICATIONS = "org.eclipse.core.runtime.applications"; //$NON-NLS-1$
	private static final String PRODUCTS = "org.eclipse.core.runtime.products"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(DiscoverRcpIDsRequest request, Map<String, byte[]> streams) throws Exception {
		DiscoverRcpIDsResponse response = new DiscoverRcpIDsResponse();
		response.setDiscoveredApplications(new TreeSet<DiscoveredApplication>());
		response.setDiscoveredProducts(new TreeSet<DiscoveredProduct>());
		response.setDiscoveredSplashBundle(new TreeSet<DiscoveredSplashBundle>());
		if (request.getDependencyURIs() != null) {
			for (URI uri : request.getDependencyURIs()) {
				File site = siteFolder(uri);
				File[] bundles = site == null ? null : new File(site, "plugins").listFiles(); //$NON-NLS-1$
				for (File bundle : bundles == null ? new File[0] : bundles) {
					if (bundle.getName().endsWith(".jar")) //$NON-NLS-1$
						scan(bundle, response);
				}
			}
		}
		response.setDiscovering(false);
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * The local folder of a site address; null for a site the server does not keep.
	 */
	static File siteFolder(URI uri) {
		if ("file".equals(uri.getScheme())) //$NON-NLS-1$
			return new File(uri);
		String path = uri.getPath();
		int at = path == null ? -1 : path.indexOf(WSType.DLSITE.getPrefix() + "/"); //$NON-NLS-1$
		if (at < 0)
			return null;
		String[] parts = path.substring(at + WSType.DLSITE.getPrefix().length() + 1).split("/", 3); //$NON-NLS-1$
		if (parts.length < 2 || parts[0].contains("..") || parts[1].contains("..") || (parts.length == 3 && parts[2].contains(".."))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		String rest = parts.length == 3 ? "/" + parts[2] : ""; //$NON-NLS-1$ //$NON-NLS-2$
		MetaStore store = MetaStore.getInstance();
		File pack = store.getFile(SoftwarePackStore.versionPath(parts[0], parts[1]) + rest);
		if (pack.isDirectory())
			return pack;
		File library = store.getFile(ImportLibraryVersionHandler.STORAGE + parts[0] + "/" + parts[1] + "/site" + rest); //$NON-NLS-1$ //$NON-NLS-2$
		return library.isDirectory() ? library : null;
	}

	private static void scan(File bundle, DiscoverRcpIDsResponse response) {
		try (JarFile jar = new JarFile(bundle)) {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
			if (name == null)
				return;
			name = name.split(";")[0].trim(); //$NON-NLS-1$
			if (jar.getEntry("splash.bmp") != null) { //$NON-NLS-1$
				DiscoveredSplashBundle splash = new DiscoveredSplashBundle();
				splash.setId(name);
				response.getDiscoveredSplashBundle().add(splash);
			}
			ZipEntry pluginXml = jar.getEntry("plugin.xml"); //$NON-NLS-1$
			if (pluginXml == null)
				return;
			NodeList extensions;
			try (InputStream in = jar.getInputStream(pluginXml)) {
				extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extension"); //$NON-NLS-1$
			}
			for (int i = 0; i < extensions.getLength(); i++) {
				Element extension = (Element) extensions.item(i);
				String id = extension.getAttribute("id"); //$NON-NLS-1$
				if (id.isEmpty())
					continue;
				if (APPLICATIONS.equals(extension.getAttribute("point"))) { //$NON-NLS-1$
					DiscoveredApplication application = new DiscoveredApplication();
					application.setId(name + "." + id); //$NON-NLS-1$
					response.getDiscoveredApplications().add(application);
				} else if (PRODUCTS.equals(extension.getAttribute("point"))) { //$NON-NLS-1$
					List<Element> products = elements(extension, "product"); //$NON-NLS-1$
					DiscoveredProduct product = new DiscoveredProduct();
					product.setId(name + "." + id); //$NON-NLS-1$
					product.setApp(products.isEmpty() ? null : products.get(0).getAttribute("application")); //$NON-NLS-1$
					response.getDiscoveredProducts().add(product);
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to read the bundle " + bundle, e); //$NON-NLS-1$
		}
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getElementsByTagName(name);
		for (int i = 0; i < children.getLength(); i++)
			result.add((Element) children.item(i));
		return result;
	}
}
