/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named action, posted to the "maynstall.basepath" system property (default "/pulse/action/")
 * plus the action name. The body is UTF-8 XML:
 * <pre>
 * &lt;maynstall&gt;
 *   &lt;session&gt;&lt;entry name="..." value="..."/&gt;...&lt;/session&gt;   (the String entries of the session)
 *   &lt;request .../&gt;                                         (getRequestData())
 * &lt;/maynstall&gt;
 * </pre>
 * The answer is read by {@link MaynstallActionResponse}.
 */
public class MaynstallActionRequest implements IMaynstallRequest {

	private String action;
	private final Element root;
	private final Element requestData;

	public MaynstallActionRequest() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = document.createElement("maynstall"); //$NON-NLS-1$
			document.appendChild(root);
			requestData = MaynstallElements.createElement(root, "request"); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Element getRequestData() {
		return requestData;
	}

	public String getRelativeURL() {
		return System.getProperty("maynstall.basepath", "/pulse/action/") + action; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Class<?> getResponseClass() {
		return MaynstallActionResponse.class;
	}

	public void setAttemptRetry(boolean retry) {
	}

	public void toWire(IHttpConnectionRequest request) throws IOException {
		Element session = MaynstallElements.findFirstChild(root, "session"); //$NON-NLS-1$
		if (session != null)
			root.removeChild(session);
		session = root.getOwnerDocument().createElement("session"); //$NON-NLS-1$
		root.insertBefore(session, requestData);
		for (Map.Entry<String, Object> entry : MaynstallActionServices.getInstance().getSession().entrySet()) {
			if (entry.getValue() instanceof String) {
				Element element = MaynstallElements.createElement(session, "entry"); //$NON-NLS-1$
				element.setAttribute("name", entry.getKey()); //$NON-NLS-1$
				element.setAttribute("value", (String) entry.getValue()); //$NON-NLS-1$
			}
		}
		request.setRequestProperty("Content-Type", "text/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()),
					new StreamResult(request.getOutputStream()));
		} catch (TransformerException e) {
			throw new IOException("Cannot write action " + action, e); //$NON-NLS-1$
		}
	}

	/** Runs the action through the client of {@link MaynstallActionServices}. */
	public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
		return MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
	}
}
