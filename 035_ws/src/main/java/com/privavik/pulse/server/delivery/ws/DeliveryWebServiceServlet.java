package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IStreamingWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metrics.MetricsDataRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes the web-service requests under the WSType prefixes and under /delivery/action/, in the
 * form the delivery client writes them: XML (gzipped when GZIP-Compressed is "true"), or a zip
 * whose entry "__requestData" holds the XML and whose other entries are the request's streams.
 * Each request goes to the handler registered for its path; one registered with a restriction
 * only once its key passes AdminLoginHandler.authorize (else 403 with the ClientAuthorization).
 */
public class DeliveryWebServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String PING_PATH = "/ws/admin/ping";
	static final String CHECK_MAPPING_PATH = "/ws/admin/checkMapping";
	static final String ACTION_PREFIX = "/delivery/action";
	private static final String REQUEST_DATA_ENTRY = "__requestData";

	private static final Map<String, Registration> handlers = new ConcurrentHashMap<String, Registration>();

	private static class Registration {
		final Class<? extends DeliveryWebServiceRequest<?>> requestClass;
		final IWebServiceHandler<DeliveryWebServiceRequest<?>> handler;
		final AuthenticationRestrictionType restriction;

		@SuppressWarnings("unchecked")
		Registration(DeliveryWebServiceRequest<?> prototype, AuthenticationRestrictionType restriction, IWebServiceHandler<?> handler) {
			this.requestClass = (Class<? extends DeliveryWebServiceRequest<?>>) prototype.getClass();
			this.handler = (IWebServiceHandler<DeliveryWebServiceRequest<?>>) handler;
			this.restriction = restriction;
		}
	}

	/**
	 * Routes the requests of the prototype's class, at the prototype's path, to the handler.
	 */
	public static <R extends DeliveryWebServiceRequest<?>> void register(R prototype, IWebServiceHandler<R> handler) {
		handlers.put(prototype.getWSRelativePath().getFullURL(), new Registration(prototype, null, handler));
	}

	/**
	 * Routes the authenticated requests of the prototype's class, at the prototype's path, to the
	 * handler, for keys that are authorized for the restriction.
	 */
	public static <R extends AuthenticatedWebServiceRequest<?>> void register(R prototype, AuthenticationRestrictionType restriction,
			IWebServiceHandler<R> handler) {
		handlers.put(prototype.getWSRelativePath().getFullURL(), new Registration(prototype, restriction, handler));
	}

	/**
	 * Registers the handlers of the console's version check, login, sync, events, health and metrics,
	 * and of its alerts and users views.
	 */
	@Override
	public void init() {
		register(new CheckClientVersionRequest(), new CheckClientVersionHandler());
		register(new AdminLoginRequest(), new AdminLoginHandler());
		register(new SyncMetaAreaRequest(), new SyncMetaAreaHandler());
		register(new EventRequest(), new EventsHandler());
		register(new SystemHealthRequest(), new SystemHealthHandler());
		register(new MetricsDataRequest(), new MetricsDataHandler());
		register(new GetAlertsRequest(), AuthenticationRestrictionType.AUTHORIZE_ALERTS_RETRIEVE, new AlertsHandler());
		register(new RetrieveAdminsRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, new RetrieveAdminsHandler());
		register(new SearchForUsersRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, new SearchUsersHandler());
		register(new CreateUserRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, new CreateUserHandler());
		register(new EditUserRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, new EditUserHandler());
		register(new DeleteUserRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_DELETE, new DeleteUserHandler());
		register(new CommitRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_PACKAGE, new CommitHandler());
		register(new FileUploadRequest(), AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD, new FileUploadHandler());
		register(new APIInstallPackRequest(), AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL, new APIInstallPackHandler());
		register(new DeleteSoftwarePackVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_PACK_UNINSTALL, new DeleteSoftwarePackVersionHandler());
		register(new ImportLibraryVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_LIBRARY_IMPORT, new ImportLibraryVersionHandler());
		register(new DeleteLibraryVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_LIBRARY_DELETE, new DeleteLibraryVersionHandler());
		register(new DiscoverRcpIDsRequest(), AuthenticationRestrictionType.AUTHORIZE_DISCOVER_RCP_IUs, new DiscoverRcpIDsHandler());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (PING_PATH.equals(getPath(req))) {
			resp.setContentType("text/plain");
			resp.getWriter().println("I'm alive");
			return;
		}
		// The console asks this until it answers 200 before it shows its login fields.
		if (CHECK_MAPPING_PATH.equals(getPath(req))) {
			resp.setContentType("text/plain");
			return;
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = getPath(req);
		if (path.startsWith(ACTION_PREFIX + "/"))
			path = path.substring(ACTION_PREFIX.length());
		Registration registration = handlers.get(path);
		if (registration == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		Map<String, byte[]> streams = new HashMap<String, byte[]>();
		DeliveryWebServiceRequest<?> request;
		try {
			InputStream in = req.getInputStream();
			if ("application/zip".equals(req.getContentType())) {
				byte[] data = null;
				ZipInputStream zip = new ZipInputStream(in);
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (REQUEST_DATA_ENTRY.equals(entry.getName()))
						data = zip.readAllBytes();
					else
						streams.put(entry.getName(), zip.readAllBytes());
				}
				if (data == null)
					throw new DeliverySerializationException("No " + REQUEST_DATA_ENTRY + " in the request");
				request = marshaller.unmarshalFromByteArray(registration.requestClass, data, false);
			} else {
				if ("true".equals(req.getHeader("GZIP-Compressed")))
					in = new GZIPInputStream(in);
				request = marshaller.unmarshalFromInputStream(registration.requestClass, in, false);
			}
		} catch (DeliverySerializationException e) {
			DeliveryLog.io().log(Level.WARNING, "Unreadable request at " + path, e);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (registration.restriction != null) {
			ClientAuthorization authorization = AdminLoginHandler.authorize((AuthenticatedWebServiceRequest<?>) request, registration.restriction);
			if (authorization != ClientAuthorization.AUTHORIZED) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, authorization.name());
				return;
			}
		}

		IDeliveryWebServiceResponse response;
		try {
			response = registration.handler.handle(request, streams);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Web service at " + path + " failed", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		// A streaming response with a stream goes out raw; anything else as the response's XML.
		if (response instanceof IStreamingWebServiceResponse && ((IStreamingWebServiceResponse) response).getStream() != null) {
			IStreamingWebServiceResponse streaming = (IStreamingWebServiceResponse) response;
			resp.setContentType("application/octet-stream");
			if (streaming.getLength() >= 0)
				resp.setHeader("Content-Length", String.valueOf(streaming.getLength()));
			InputStream stream = streaming.getStream();
			try {
				stream.transferTo(resp.getOutputStream());
			} finally {
				stream.close();
			}
			return;
		}
		resp.setHeader("sdc-response", "true");
		resp.setContentType("text/xml; charset=UTF-8");
		try {
			marshaller.marshalToOutputStream(response, resp.getOutputStream());
		} catch (DeliverySerializationException e) {
			throw new IOException(e);
		}
	}

	private static String getPath(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		return req.getServletPath() + (pathInfo == null ? "" : pathInfo);
	}
}
