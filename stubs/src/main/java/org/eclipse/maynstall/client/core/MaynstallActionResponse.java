/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the answer to a {@link MaynstallActionRequest}: a UTF-8 XML document (gzipped when the
 * header GZIP-Compressed is "true")
 * <pre>
 * &lt;maynstall&gt;
 *   &lt;session&gt;&lt;entry name="..." value="..."/&gt;...&lt;/session&gt;   (put into the session; optional)
 *   &lt;response error="true|false" .../&gt;                          (getResponseData())
 * &lt;/maynstall&gt;
 * </pre>
 * An action that failed on the server answers with
 * {@code <exception class="..." message="..."/>} in place of the response; with a
 * {@code severity} attribute (and optional {@code plugin} and {@code code}) it is thrown as
 * {@link RemoteCoreException}, otherwise as {@link MaynstallActionException}.
 */
public class MaynstallActionResponse implements IMaynstallResponse {

	private Element responseData;
	private boolean error;

	public void fromWire(IHttpConnectionResponse response) throws IOException {
		try {
			InputStream in = response.getInputStream();
			if ("true".equals(response.getHeaderField("GZIP-Compressed"))) //$NON-NLS-1$ //$NON-NLS-2$
				in = new GZIPInputStream(in);
			fromWire(in);
		} finally {
			response.cleanup();
		}
	}

	public void fromWire(InputStream in) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Unreadable action response", e); //$NON-NLS-1$
		}
		Element session = MaynstallElements.findFirstChild(root, "session"); //$NON-NLS-1$
		if (session != null) {
			for (Element entry : MaynstallElements.findChildren(session, "entry")) //$NON-NLS-1$
				MaynstallActionServices.getInstance().getSession().put(entry.getAttribute("name"), entry.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Element exception = MaynstallElements.findFirstChild(root, "exception"); //$NON-NLS-1$
		if (exception != null) {
			String message = exception.getAttribute("message"); //$NON-NLS-1$
			if (exception.hasAttribute("severity")) { //$NON-NLS-1$
				int code = exception.hasAttribute("code") ? Integer.parseInt(exception.getAttribute("code")) : 0; //$NON-NLS-1$ //$NON-NLS-2$
				throw new RemoteCoreException(new Status(Integer.parseInt(exception.getAttribute("severity")), //$NON-NLS-1$
						exception.getAttribute("plugin"), code, message, null)); //$NON-NLS-1$
			}
			throw new MaynstallActionException(exception.getAttribute("class"), message); //$NON-NLS-1$
		}
		responseData = MaynstallElements.findFirstChild(root, "response"); //$NON-NLS-1$
		error = responseData != null && "true".equals(responseData.getAttribute("error")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The response element, or null when the server sent none. */
	public Element getResponseData() {
		return responseData;
	}

	public boolean isError() {
		return error;
	}
}
