package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The blueprints known to this client, kept as one XML file each in the provisioning folder of
 * the configuration: {@code <client-blueprint orphaned>} holding the current {@code <blueprint>}
 * and, once installed, {@code <installed><blueprint/></installed>}.
 */
public class ClientBlueprintServices {

	private static final Logger logger = Logger.getLogger(ClientBlueprintServices.class.getName());
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	private static File getFolder() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), PLUGIN_ID + "/blueprints"); //$NON-NLS-1$
	}

	private static File getFile(String primaryID) {
		return new File(getFolder(), primaryID + ".xml"); //$NON-NLS-1$
	}

	private static DocumentBuilderFactory factory() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return f;
	}

	public static void save(ClientBlueprint blueprint, ClientBlueprintSnapshot definition, ClientBlueprintSnapshot installed,
			boolean orphaned) throws IOException {
		try {
			Document doc = factory().newDocumentBuilder().newDocument();
			Element root = doc.createElement("client-blueprint"); //$NON-NLS-1$
			root.setAttribute("orphaned", String.valueOf(orphaned)); //$NON-NLS-1$
			root.appendChild(definition.toElement(doc));
			if (installed != null) {
				Element e = doc.createElement("installed"); //$NON-NLS-1$
				e.appendChild(installed.toElement(doc));
				root.appendChild(e);
			}
			doc.appendChild(root);
			File file = getFile(blueprint.getPrimaryID());
			file.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	private static ClientBlueprint load(File file) {
		try {
			Element root = factory().newDocumentBuilder().parse(file).getDocumentElement();
			NodeList children = root.getElementsByTagName("blueprint"); //$NON-NLS-1$
			ClientBlueprintSnapshot definition = null;
			ClientBlueprintSnapshot installed = null;
			for (int i = 0; i < children.getLength(); i++) {
				Element e = (Element) children.item(i);
				ClientBlueprintSnapshot snapshot = new ClientBlueprintSnapshot(e, file.lastModified());
				if ("installed".equals(e.getParentNode().getNodeName())) //$NON-NLS-1$
					installed = snapshot;
				else
					definition = snapshot;
			}
			return definition == null ? null : new ClientBlueprint(definition, installed, Boolean.parseBoolean(root.getAttribute("orphaned"))); //$NON-NLS-1$
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not read blueprint " + file, e); //$NON-NLS-1$
			return null;
		}
	}

	private static Set<ClientBlueprint> loadAll() {
		Set<ClientBlueprint> all = new LinkedHashSet<ClientBlueprint>();
		File[] files = getFolder().listFiles((dir, name) -> name.endsWith(".xml")); //$NON-NLS-1$
		if (files != null)
			for (File file : files) {
				ClientBlueprint blueprint = load(file);
				if (blueprint != null)
					all.add(blueprint);
			}
		return all;
	}

	/**
	 * Keeps a definition from the server: a blueprint new to this client is stored, a kept one
	 * (not orphaned) takes a definition of a newer version.
	 */
	private static ClientBlueprint keep(ClientBlueprintSnapshot fromServer) throws CoreException {
		File file = getFile(fromServer.getPrimaryID());
		ClientBlueprint blueprint = file.exists() ? load(file) : null;
		try {
			if (blueprint == null)
				blueprint = new ClientBlueprint(fromServer);
			else if (!blueprint.isOrphanedFromServer() && fromServer.getOmniVersion().compareTo(blueprint.getOmniVersion()) > 0)
				blueprint.updateToNewerDefinition(fromServer);
			else
				return blueprint;
		} catch (UnmodifiableScopeException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
		blueprint.persist(null);
		return blueprint;
	}

	private static boolean isLoggedIn() {
		return MaynstallActionServices.getInstance().getSession().containsKey("_credentials"); //$NON-NLS-1$
	}

	/**
	 * @return the blueprints of a user kept on this client, first brought up to date with the
	 *         user's blueprints on the server when the client is logged in there
	 */
	public static Set<ClientBlueprint> getClientBlueprints(Integer userID, IProgressMonitor monitor) {
		if (userID != null && userID.intValue() >= 0 && isLoggedIn()) {
			try {
				for (ClientBlueprintSnapshot fromServer : ClientBlueprintServerLookup.lookupBlueprints(userID.intValue()))
					keep(fromServer);
			} catch (CoreException e) {
				logger.log(Level.WARNING, "Could not bring the blueprints of user " + userID + " up to date with the server", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return getKeptClientBlueprints(userID);
	}

	/**
	 * @return the blueprints of a user kept on this client, as they are, without asking the server
	 */
	public static Set<ClientBlueprint> getKeptClientBlueprints(Integer userID) {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		for (ClientBlueprint blueprint : loadAll())
			if (userID != null && blueprint.getUserID() == userID)
				result.add(blueprint);
		return result;
	}

	/**
	 * A blueprint by id: unless only the client's copy is wanted, the server's definition is asked
	 * for and kept first; when the server cannot give it, the client's copy serves unless the
	 * server's is required.
	 */
	public static ClientBlueprint getBlueprint(String primaryID, ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		if (freshness != ClientBlueprintFreshness.CLIENTONLY) {
			try {
				return keep(ClientBlueprintServerLookup.lookupBlueprint(primaryID, !isLoggedIn()));
			} catch (CoreException e) {
				if (freshness == ClientBlueprintFreshness.SERVERREQUIRED)
					throw e;
				logger.log(Level.WARNING, "Could not get blueprint " + primaryID + " from the server", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		File file = getFile(primaryID);
		ClientBlueprint blueprint = file.exists() ? load(file) : null;
		if (blueprint == null && freshness == ClientBlueprintFreshness.SERVERREQUIRED)
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Blueprint " + primaryID + " is not available")); //$NON-NLS-1$ //$NON-NLS-2$
		return blueprint;
	}

	/**
	 * @return the blueprint installed in a profile, or null
	 */
	public static ClientBlueprint getBlueprint(IProfile profile, IProgressMonitor monitor) {
		for (ClientBlueprint blueprint : loadAll())
			if (profile.getProfileId().equals(ClientBlueprintRegistry.loadEntryFor(blueprint).profileID))
				return blueprint;
		return null;
	}

	/**
	 * @return the blueprint of the running product (system property
	 *         com.privavik.pulse.client.blueprint.id), or null when it is not stored here
	 * @throws CoreException when the running product is no blueprint
	 */
	public static ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor) throws CoreException {
		String id = System.getProperty("com.privavik.pulse.client.blueprint.id"); //$NON-NLS-1$
		if (id == null)
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Not running in a blueprint")); //$NON-NLS-1$
		return getBlueprint(id, freshness, monitor);
	}

	public static Set<ClientBlueprint> getAllInstalledBlueprints() {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		for (ClientBlueprint blueprint : loadAll())
			if (blueprint.isInstalled())
				result.add(blueprint);
		return result;
	}

	public static Set<ClientBlueprint> getInstalledBlueprintsForID(String primaryID) {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		for (ClientBlueprint blueprint : getAllInstalledBlueprints())
			if (blueprint.getPrimaryID().equals(primaryID))
				result.add(blueprint);
		return result;
	}

	public static Set<ClientBlueprint> getInstalledBlueprintsForID(int userID, String primaryID) {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		for (ClientBlueprint blueprint : getInstalledBlueprintsForID(primaryID))
			if (blueprint.getUserID() == userID)
				result.add(blueprint);
		return result;
	}

	/**
	 * @return a definition that exists only in memory, with the requirements at the BASE scope
	 */
	public static ClientBlueprintSnapshot newTransientBlueprint(String primaryID, SortedSet<ClientBlueprintRequirement> requirements) {
		return new ClientBlueprintSnapshot(primaryID, requirements);
	}

	public static void delete(ClientBlueprint blueprint) {
		getFile(blueprint.getPrimaryID()).delete();
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(blueprint);
		entry.installationFolder = null;
		entry.profileID = null;
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNKNOWN;
		try {
			entry.save();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to update registry with client blueprint uninstalled state", e); //$NON-NLS-1$
		}
	}
}
