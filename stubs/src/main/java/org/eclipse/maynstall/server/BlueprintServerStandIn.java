/* Plain stand-in for the sign-in and blueprint service that the desktop client logs in to and takes its blueprints from; that service can't be had. Written from the client's calls in this repository: it answers them from a local account file and blueprint folder, and refuses every trial, licence or paid enablement. */
package org.eclipse.maynstall.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers the client's actions of the Maynstall wire format (POST /pulse/action/NAME, see
 * MaynstallActionRequest and MaynstallActionResponse) on 127.0.0.1, from a data folder:
 * <ul>
 * <li>accounts.properties: one account a line, {@code e-mail=id:password}; registering adds one;</li>
 * <li>blueprints/*.xml: one {@code <blueprint id version realm [user]>} each, with its
 * {@code <requirement>} children; without a user it is every account's. A site requirement's
 * relative uri is taken against the blueprints folder.</li>
 * </ul>
 * getPublicKey gives the key of this run, login and loginAnonymously check the account and open a
 * session (its _credentials travel with the client's later actions), retrieveBlueprintDefinition
 * gives a blueprint by blueprint_id or all of a user_id, resetPassword and the metrics (et, et2 with
 * its values in the query) are noted in files of the data folder, getRealmIcons gives no icons. startTrial, licences,
 * paid enablements, invites, the failsafe mirror and the realm model are refused: no account
 * ever has an enablement.
 * <pre>
 * java ... org.eclipse.maynstall.server.BlueprintServerStandIn [--port N] --data DIR
 * </pre>
 */
public class BlueprintServerStandIn {

	private static final String PLUGIN = "org.eclipse.maynstall.server"; //$NON-NLS-1$

	private final HttpServer server;
	private final File data;
	private final KeyPair keys;
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	private final Map<Integer, String> emails = new ConcurrentHashMap<Integer, String>();
	private final SecureRandom random = new SecureRandom();

	private BlueprintServerStandIn(int port, File data) throws IOException, GeneralSecurityException {
		this.data = data;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(System.getProperty("maynstall.basepath", "/pulse/action/"), this::answer); //$NON-NLS-1$ //$NON-NLS-2$
		server.start();
	}

	/** Starts a stand-in on the port (0: any free one) over a data folder. */
	public static BlueprintServerStandIn start(int port, File data) throws IOException, GeneralSecurityException {
		return new BlueprintServerStandIn(port, data);
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void stop() {
		server.stop(0);
	}

	/** Thrown by an action to answer with the service's refusal. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;

		Refusal(String message) {
			super(message);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] bytes;
		String type = "text/xml; charset=UTF-8"; //$NON-NLS-1$
		try {
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = out.createElement("maynstall"); //$NON-NLS-1$
			out.appendChild(root);
			Element request = null;
			Map<String, String> session = new HashMap<String, String>();
			if (body.length > 0) {
				Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body))
						.getDocumentElement();
				for (Element entry : MaynstallElements.findChildren(MaynstallElements.findFirstChild(in, "session"), "entry")) //$NON-NLS-1$ //$NON-NLS-2$
					session.put(entry.getAttribute("name"), entry.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				request = MaynstallElements.findFirstChild(in, "request"); //$NON-NLS-1$
			}
			if (request == null)
				request = out.createElement("request"); //$NON-NLS-1$
			if (exchange.getRequestURI().getQuery() != null) // et2 comes as a GET with its values in the query
				for (String pair : exchange.getRequestURI().getQuery().split("&")) //$NON-NLS-1$
					request.setAttribute(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			try {
				if ("getRealmIcons".equals(action)) { //$NON-NLS-1$
					ByteArrayOutputStream zip = new ByteArrayOutputStream();
					new ZipOutputStream(zip).close();
					bytes = zip.toByteArray();
					type = "application/zip"; //$NON-NLS-1$
				} else {
					act(action, request, session, root);
					bytes = write(out);
				}
			} catch (Refusal e) {
				root.setTextContent(null);
				Element exception = MaynstallElements.createElement(root, "exception"); //$NON-NLS-1$
				exception.setAttribute("class", "org.eclipse.core.runtime.CoreException"); //$NON-NLS-1$ //$NON-NLS-2$
				exception.setAttribute("severity", "4"); //$NON-NLS-1$ //$NON-NLS-2$
				exception.setAttribute("plugin", PLUGIN); //$NON-NLS-1$
				exception.setAttribute("message", e.getMessage()); //$NON-NLS-1$
				bytes = write(out);
			}
		} catch (Exception e) {
			bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><maynstall><exception class=\"" + e.getClass().getName() //$NON-NLS-1$
					+ "\" message=\"Unreadable request\"/></maynstall>").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		}
		PackCatalogStandIn.send(exchange, 200, type, bytes);
	}

	private void act(String action, Element request, Map<String, String> session, Element root) throws Exception {
		Element response = root.getOwnerDocument().createElement("response"); //$NON-NLS-1$
		switch (action) {
		case "getPublicKey": { //$NON-NLS-1$
			RSAPublicKey key = (RSAPublicKey) keys.getPublic();
			response.setAttribute("public_key", key.getModulus().toString(16) + ":" + key.getPublicExponent().toString(16)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		}
		case "login": { //$NON-NLS-1$
			int user;
			if ("true".equals(request.getAttribute("is_registering"))) //$NON-NLS-1$ //$NON-NLS-2$
				user = register(request);
			else if (request.hasAttribute("password")) //$NON-NLS-1$
				user = authenticate(request.getAttribute("username"), decrypt(request.getAttribute("password"))); //$NON-NLS-1$ //$NON-NLS-2$
			else
				user = sessionUser(session);
			loggedIn(user, false, request, response, root);
			break;
		}
		case "loginAnonymously": { //$NON-NLS-1$
			decrypt(request.getAttribute("password")); //$NON-NLS-1$
			int anonymous = 100000 + random.nextInt(900000);
			emails.put(Integer.valueOf(anonymous), ""); //$NON-NLS-1$
			loggedIn(anonymous, true, request, response, root);
			break;
		}
		case "retrieveBlueprintDefinition": { //$NON-NLS-1$
			int user = "false".equals(request.getAttribute("_authenticate")) ? -1 : sessionUser(session); //$NON-NLS-1$ //$NON-NLS-2$
			if (request.hasAttribute("user_id")) { //$NON-NLS-1$
				if (Integer.parseInt(request.getAttribute("user_id")) != user) //$NON-NLS-1$
					throw new Refusal("The blueprints of another user are not yours to see."); //$NON-NLS-1$
				for (Element blueprint : blueprints(user))
					response.appendChild(response.getOwnerDocument().importNode(blueprint, true));
			} else {
				Element blueprint = blueprint(request.getAttribute("blueprint_id"), user); //$NON-NLS-1$
				response = (Element) root.getOwnerDocument().renameNode(root.getOwnerDocument().importNode(blueprint, true), null, "response"); //$NON-NLS-1$
			}
			break;
		}
		case "resetPassword": { //$NON-NLS-1$
			String email = request.getAttribute("password_reset_email"); //$NON-NLS-1$
			boolean known = accounts().getProperty(email) != null;
			if (known)
				note("password-resets.txt", "password reset asked for " + email); //$NON-NLS-1$ //$NON-NLS-2$
			response.setAttribute("password_reset_message", known ? "SUCCESS" : "UNKNOWN_USER"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;
		}
		case "setupRealmMemberBlueprint": //$NON-NLS-1$
			blueprint(request.getAttribute("blueprint"), sessionUser(session)); //$NON-NLS-1$
			response.setAttribute("blueprint", request.getAttribute("blueprint")); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case "et": //$NON-NLS-1$
		case "et2": //$NON-NLS-1$
			note("metrics.txt", action + " " + attributes(request)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case "startTrial": //$NON-NLS-1$
			throw new Refusal("No trial can be started here: the stand-in service grants no trial, licence or paid enablement."); //$NON-NLS-1$
		default:
			throw new Refusal("The stand-in service does not answer " + action.replaceAll("[^A-Za-z0-9]", "") + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		root.appendChild(response);
	}

	/** Answers a log-in: the user (never with an enablement) and the session that carries it. */
	private void loggedIn(int user, boolean anonymous, Element request, Element response, Element root) throws Exception {
		String credentials = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(credentials, Integer.valueOf(user));
		Element entry = MaynstallElements.createElement(MaynstallElements.createElement(root, "session"), "entry"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.setAttribute("name", "_credentials"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.setAttribute("value", credentials); //$NON-NLS-1$
		response.setAttribute("time_offset", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setAttribute("defaultrealm", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		Element element = MaynstallElements.createElement(response, "user"); //$NON-NLS-1$
		element.setAttribute("id", String.valueOf(user)); //$NON-NLS-1$
		element.setAttribute("email", emails.get(Integer.valueOf(user))); //$NON-NLS-1$
		element.setAttribute("is_anonymous", String.valueOf(anonymous)); //$NON-NLS-1$
		String blueprintID = request.getAttribute("blueprint_id"); //$NON-NLS-1$
		if (blueprintID.length() > 0 && !readBlueprints(blueprintID).isEmpty())
			MaynstallElements.createElement(MaynstallElements.createElement(response, "direct_launch_blueprint"), "blueprint") //$NON-NLS-1$ //$NON-NLS-2$
					.setAttribute("id", blueprintID); //$NON-NLS-1$
	}

	private int authenticate(String email, String password) throws Refusal, IOException {
		String account = accounts().getProperty(email);
		if (account == null)
			throw new Refusal("There is no account for " + email + "."); //$NON-NLS-1$ //$NON-NLS-2$
		int colon = account.indexOf(':');
		if (!account.substring(colon + 1).equals(password))
			throw new Refusal("The password for " + email + " is not right."); //$NON-NLS-1$ //$NON-NLS-2$
		Integer id = Integer.valueOf(account.substring(0, colon));
		emails.put(id, email);
		return id.intValue();
	}

	private synchronized int register(Element request) throws Exception {
		String email = request.getAttribute("username"); //$NON-NLS-1$
		Properties accounts = accounts();
		if (accounts.getProperty(email) != null)
			throw new Refusal("There is an account for " + email + " already."); //$NON-NLS-1$ //$NON-NLS-2$
		int id = 1;
		for (String value : accounts.stringPropertyNames())
			id = Math.max(id, Integer.parseInt(accounts.getProperty(value).substring(0, accounts.getProperty(value).indexOf(':'))) + 1);
		String password = decrypt(request.getAttribute("password")); //$NON-NLS-1$
		try (Writer out = new FileWriter(new File(data, "accounts.properties"), StandardCharsets.UTF_8, true)) { //$NON-NLS-1$
			Properties one = new Properties();
			one.setProperty(email, id + ":" + password); //$NON-NLS-1$
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			one.store(line, null);
			String text = line.toString(StandardCharsets.ISO_8859_1);
			out.write(text.substring(text.indexOf('\n', text.indexOf('#')) + 1));
		}
		emails.put(Integer.valueOf(id), email);
		return id;
	}

	private int sessionUser(Map<String, String> session) throws Refusal {
		Integer user = session.get("_credentials") == null ? null : sessions.get(session.get("_credentials")); //$NON-NLS-1$ //$NON-NLS-2$
		if (user == null)
			throw new Refusal("Please log in first."); //$NON-NLS-1$
		return user.intValue();
	}

	private Properties accounts() throws IOException {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(new File(data, "accounts.properties"))) { //$NON-NLS-1$
			accounts.load(in);
		}
		return accounts;
	}

	/** The folder's blueprints, read in turn: all of them (id null), or the first with the id. */
	private List<Element> readBlueprints(String id) throws Exception {
		List<Element> found = new ArrayList<Element>();
		File[] files = new File(data, "blueprints").listFiles((dir, name) -> name.endsWith(".xml")); //$NON-NLS-1$ //$NON-NLS-2$
		if (files != null)
			for (File file : files) {
				Element blueprint = read(file);
				if (id == null || blueprint.getAttribute("id").equals(id)) { //$NON-NLS-1$
					found.add(blueprint);
					if (id != null)
						break;
				}
			}
		return found;
	}

	/** A blueprint of the folder as the user is given it, or a refusal. */
	private Element blueprint(String id, int user) throws Exception {
		List<Element> found = readBlueprints(id);
		Element blueprint = found.isEmpty() ? null : found.get(0);
		if (blueprint == null || (user >= 0 && blueprint.hasAttribute("user") && Integer.parseInt(blueprint.getAttribute("user")) != user)) //$NON-NLS-1$ //$NON-NLS-2$
			throw new Refusal("There is no blueprint " + id + "."); //$NON-NLS-1$ //$NON-NLS-2$
		if (user >= 0)
			blueprint.setAttribute("user", String.valueOf(user)); //$NON-NLS-1$
		return blueprint;
	}

	private List<Element> blueprints(int user) throws Exception {
		List<Element> list = new ArrayList<Element>();
		for (Element blueprint : readBlueprints(null))
			if (!blueprint.hasAttribute("user") || Integer.parseInt(blueprint.getAttribute("user")) == user) { //$NON-NLS-1$ //$NON-NLS-2$
				blueprint.setAttribute("user", String.valueOf(user)); //$NON-NLS-1$
				list.add(blueprint);
			}
		return list;
	}

	/** A blueprint file, its relative site uris taken against the blueprints folder. */
	private static Element read(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		Element blueprint = factory.newDocumentBuilder().parse(file).getDocumentElement();
		for (Element requirement : MaynstallElements.findChildren(blueprint, "requirement")) //$NON-NLS-1$
			if (requirement.hasAttribute("uri") && !requirement.getAttribute("uri").contains(":")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				requirement.setAttribute("uri", file.getParentFile().toURI().resolve(requirement.getAttribute("uri")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return blueprint;
	}

	private String decrypt(String encoded) throws Refusal {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encoded)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new Refusal("The password was not sent with this service's key."); //$NON-NLS-1$
		}
	}

	private static String attributes(Element request) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < request.getAttributes().getLength(); i++) {
			Node attribute = request.getAttributes().item(i);
			sb.append(attribute.getNodeName()).append('=').append(attribute.getNodeValue()).append(' ');
		}
		return sb.toString().trim();
	}

	private synchronized void note(String file, String line) throws IOException {
		try (Writer out = new FileWriter(new File(data, file), StandardCharsets.UTF_8, true)) {
			out.write(new Date() + " " + line + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static byte[] write(Document document) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		transformer.transform(new DOMSource(document), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = 0;
		File data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i])) //$NON-NLS-1$
				port = Integer.parseInt(args[i + 1]);
			else if ("--data".equals(args[i])) //$NON-NLS-1$
				data = new File(args[i + 1]);
		}
		if (data == null || !new File(data, "accounts.properties").isFile()) { //$NON-NLS-1$
			System.err.println("usage: BlueprintServerStandIn [--port N] --data DIR (DIR holds accounts.properties and blueprints/)"); //$NON-NLS-1$
			System.exit(2);
		}
		BlueprintServerStandIn server = start(port, data.getAbsoluteFile());
		System.out.println("Sign-in and blueprint service stand-in (no trials, licences or paid enablements) at " + server.getURL()); //$NON-NLS-1$
	}
}
