/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.model.core;

import java.beans.XMLDecoder;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Model access through two actions of {@link MaynstallActionRequest}:
 * <ul>
 * <li>"modelExecute": request attributes class and method, one child {@code <arg value="..."/>}
 * per argument; the body is a java.beans.XMLEncoder document of {@code Object[] { direct[], all[] }}.</li>
 * <li>"modelGet": request attributes class and id; the body is an XMLEncoder document of the
 * object, or of null.</li>
 * </ul>
 * The objects are decoded with the class loader of the requested type.
 */
public class ModelContext implements IModelContext {

	public static ModelContext createModelContext() {
		return new ModelContext();
	}

	public static ModelContext createUnManagedModelContext() {
		return new ModelContext();
	}

	public ExecuteResult execute(Class<?> type, String method, String[] args) throws HttpErrorResponse, IOException {
		ModelRequest request = new ModelRequest("modelExecute", type); //$NON-NLS-1$
		request.getRequestData().setAttribute("method", method); //$NON-NLS-1$
		for (String arg : args)
			MaynstallElements.createElement(request.getRequestData(), "arg").setAttribute("value", arg); //$NON-NLS-1$ //$NON-NLS-2$
		Object[] result = (Object[]) request.read();
		return new ExecuteResult((Object[]) result[0], (Object[]) result[1]);
	}

	public Object get(Class<?> type, Object id) throws HttpErrorResponse, IOException {
		ModelRequest request = new ModelRequest("modelGet", type); //$NON-NLS-1$
		request.getRequestData().setAttribute("id", String.valueOf(id)); //$NON-NLS-1$
		return request.read();
	}

	private static final class ModelRequest extends MaynstallActionRequest {
		private final Class<?> type;

		ModelRequest(String action, Class<?> type) {
			this.type = type;
			setAction(action);
			Element data = getRequestData();
			data.setAttribute("class", type.getName()); //$NON-NLS-1$
		}

		public Class<?> getResponseClass() {
			return MaynstallBinaryResponse.class;
		}

		Object read() throws HttpErrorResponse, IOException {
			MaynstallBinaryResponse response = MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
			InputStream in = response.getInputStream();
			try (XMLDecoder decoder = new XMLDecoder(in, null, null, type.getClassLoader())) {
				return decoder.readObject();
			} catch (RuntimeException e) {
				throw new IOException("Unreadable model response for " + getAction(), e); //$NON-NLS-1$
			} finally {
				in.close();
			}
		}
	}
}
