/*
 * Dispatches POSTed web-service requests by their path to handlers registered in init. doPost
 * strips the action prefix and looks up the Registration for the path. It reads the body into the
 * registration's request class, from a zip or from plain or gzipped XML, and authorizes it when
 * the registration carries a restriction. It then calls the handler and writes back either a raw
 * stream or the marshalled XML response. doGet answers only the ping, the per-type mapping checks
 * and the signing retrieve path. The handler table is static, so it is shared by every servlet
 * instance.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IStreamingWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageConvertMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.DragToInstallLineUpRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ProfileInspectionRequest;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadRequest;
import com.privavik.pulse.common.delivery.ws.cloud.catalog.CloudConnectCatalogRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metrics.GetGlobalMetricsRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentRequest;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metrics.MachinesDataRequest;
import com.privavik.pulse.common.delivery.ws.metrics.MetricsDataRequest;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;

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

	/**
	 * Compared with the servlet path plus path info, so a GET matches only when the servlet is
	 * mapped so that these two parts join to exactly this string.
	 */
	static final String PING_PATH = "/ws/admin/ping";
	/**
	 * Last segment of the check URL that doGet builds for each WSType.
	 */
	static final String CHECK_MAPPING = "checkMapping";
	/**
	 * A POST path that starts with this prefix and a slash is looked up without the prefix, so
	 * "/delivery/action/x" and "/x" reach the same registration; "/delivery/actionx" is left as it
	 * is.
	 */
	static final String ACTION_PREFIX = "/delivery/action";
	/**
	 * Zip entry that holds the request's XML; every other entry becomes a stream keyed by its
	 * entry name.
	 */
	private static final String REQUEST_DATA_ENTRY = "__requestData";

	/**
	 * Keyed by the full URL of the prototype's path. A later registration at the same URL replaces
	 * the earlier one. The map is concurrent because register is public and static while doPost
	 * reads it on request threads.
	 */
	private static final Map<String, Registration> handlers = new ConcurrentHashMap<String, Registration>();

	/**
	 * The request class is the type the body is unmarshalled into, and a null restriction means
	 * doPost calls the handler without an authorization check.
	 */
	private static class Registration {
		final Class<? extends DeliveryWebServiceRequest<?>> requestClass;
		final IWebServiceHandler<DeliveryWebServiceRequest<?>> handler;
		final AuthenticationRestrictionType restriction;

		/**
		 * The casts lean on the register signatures, which tie each handler's type parameter to
		 * its prototype's class. An object unmarshalled into requestClass therefore matches what
		 * that handler accepts.
		 */
		@SuppressWarnings("unchecked")
		Registration(DeliveryWebServiceRequest<?> prototype, AuthenticationRestrictionType restriction, IWebServiceHandler<?> handler) {
			// The runtime class of the prototype, so a request subclass used as the prototype
			// becomes the unmarshalling target.
			this.requestClass = (Class<? extends DeliveryWebServiceRequest<?>>) prototype.getClass();
			this.handler = (IWebServiceHandler<DeliveryWebServiceRequest<?>>) handler;
			this.restriction = restriction;
		}
	}

	/**
	 * Routes the requests of the prototype's class, at the prototype's path, to the handler.
	 */
	public static <R extends DeliveryWebServiceRequest<?>> void register(R prototype, IWebServiceHandler<R> handler) {
		// Registered with no restriction: any client can reach this handler, and any checking is
		// left to the handler itself.
		handlers.put(prototype.getWSRelativePath().getFullURL(), new Registration(prototype, null, handler));
	}

	/**
	 * Routes the authenticated requests of the prototype's class, at the prototype's path, to the
	 * handler, for keys that are authorized for the restriction.
	 */
	public static <R extends AuthenticatedWebServiceRequest<?>> void register(R prototype, AuthenticationRestrictionType restriction,
			IWebServiceHandler<R> handler) {
		// The bound on R guarantees that requests reaching a restricted registration are
		// AuthenticatedWebServiceRequest, which the cast in doPost depends on.
		handlers.put(prototype.getWSRelativePath().getFullURL(), new Registration(prototype, restriction, handler));
	}

	/**
	 * Registers the handlers of the console's version check, login, sync, events, health and metrics,
	 * and of its alerts and users views; file uploads, the console's API tokens, and the signing
	 * agent's login and work.
	 */
	@Override
	public void init() {
		// The first six registrations carry no restriction type, so doPost passes them to their
		// handlers without calling AdminLoginHandler.authorize.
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
		register(new AdminChangePasswordRequest(), AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD, new AdminChangePasswordHandler());
		register(new AddLicenseRequest(), AuthenticationRestrictionType.AUTHORIZE_LICENSE_IMPORT, new AddLicenseHandler());
		register(new RevokeLicenseRequest(), AuthenticationRestrictionType.AUTHORIZE_LICENSE_REVOKE, new RevokeLicenseHandler());
		register(new MachinesDataRequest(), new MachinesDataHandler());
		register(new SetWebMappingsRequest(), AuthenticationRestrictionType.AUTHORIZE_PUT_SETTINGS, new SetWebMappingsHandler());
		register(new SystemWideSettingsRequest(), AuthenticationRestrictionType.AUTHORIZE_PUT_SETTINGS, new SystemWideSettingsHandler());
		register(new SigningSettingRequest(), AuthenticationRestrictionType.AUTHORIZE_PUT_SETTINGS, new SigningSettingHandler());
		register(new UploadKeystoreRequest(), AuthenticationRestrictionType.AUTHORIZE_UPLOAD_KEYSTORE, new UploadKeystoreHandler());
		register(new ServerLogsDownloadRequest(), AuthenticationRestrictionType.AUTHORIZE_ALERTS_RETRIEVE, new ServerLogsDownloadHandler());
		register(new SDCSuccessRequest(), AuthenticationRestrictionType.AUTHORIZE_SDC_SUCCESS, new SDCSuccessHandler());
		register(new SDCSuccessStatsRequest(), AuthenticationRestrictionType.AUTHORIZE_SDC_SUCCESS, new SDCSuccessStatsHandler());
		register(new DeleteSupportRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_GLOBAL, new DeleteSupportHandler());
		register(new SupportChangeStatusRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_GLOBAL, new SupportChangeStatusHandler());
		register(new SupportBundleAdminCommentRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_GLOBAL, new SupportBundleAdminCommentHandler());
		register(new DownloadSupportBundleRequest(), AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR, new DownloadSupportBundleHandler());
		// Commit and revert need the same restriction, so a key allowed to commit can also revert.
		register(new CommitRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_PACKAGE, new CommitHandler());
		register(new RevertChangesRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_PACKAGE, new RevertChangesHandler());
		register(new RetrieveFileRequest(), AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR, new RetrieveFileHandler());
		register(new AddPackageSnapshotRequest(), AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_ADD, new AddPackageSnapshotHandler());
		register(new RemovePackageSnapshotRequest(), AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_REMOVE, new RemovePackageSnapshotHandler());
		register(new PackagePortalUrlRequest(), new PackagePortalUrlHandler());
		register(new PrincipalPackageChangesRequest(), AuthenticationRestrictionType.AUTHORIZE_COMMIT_GLOBAL, new PrincipalPackageChangesHandler());
		register(new BuildPackageRequest(), AuthenticationRestrictionType.AUTHORIZE_BUILD_PACKAGE, new BuildPackageHandler());
		register(new FileUploadRequest(), AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD, new FileUploadHandler());
		register(new APIFindPackagesRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIFindPackagesHandler());
		register(new APIPromotePackageRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIPromotePackageHandler());
		register(new APIUpdatePackageRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIUpdatePackageHandler());
		register(new APIExportPackagesRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIExportPackagesHandler());
		register(new APIImportPackageRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIImportPackageHandler());
		register(new APIImportPackagesValidationRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIImportPackagesValidationHandler());
		register(new GetGlobalMetricsRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new GetGlobalMetricsHandler());
		// Like the other unrestricted entries here, the catalog and the drag-to-install line-up
		// are served without an authorization check in doPost.
		register(new CloudConnectCatalogRequest(), new CloudConnectCatalogHandler());
		register(new ConnectPackageMonitorRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new ConnectPackageMonitorHandler());
		register(new ConnectPackageConvertMonitorRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new ConnectPackageConvertMonitorHandler());
		register(new DragToInstallLineUpRequest(), new DragToInstallLineUpHandler());
		register(new ProfileInspectionRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new ProfileInspectionHandler());
		register(new CreateDeliveryPackageRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new CreateDeliveryPackageHandler());
		register(new WorkspaceTaskDownloadRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new WorkspaceTaskDownloadHandler());
		register(new SDCAgentRequest(), new SDCAgentHandler());
		register(new RetrieveMetaAreaRequest(), AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR, new RetrieveMetaAreaHandler());
		register(new PushPackageNotificationsLiveRequest(), AuthenticationRestrictionType.AUTHORIZE_PACKAGE_PUSH_NOTIFICATIONS_LIVE,
				new PushPackageNotificationsLiveHandler());
		register(new DeleteLicenseRequest(), AuthenticationRestrictionType.AUTHORIZE_LICENSE_DELETE, new DeleteLicenseHandler());
		register(new APIPrepareLibraryVersionImportRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIPrepareLibraryVersionImportHandler());
		register(new APITokenLoginRequest(), new APITokenLoginHandler());
		register(new APIFinalizeLibraryVersionImportRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIFinalizeLibraryVersionImportHandler());
		register(new APIRemoveLibraryVersionsRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIRemoveLibraryVersionsHandler());
		register(new APIBuildPackRequest(), AuthenticationRestrictionType.AUTHORIZE_API_USAGE, new APIBuildPackHandler());
		register(new ImportThirdPartyLibraryRequest(), AuthenticationRestrictionType.AUTHORIZE_LIBRARY_IMPORT, new ImportThirdPartyLibraryHandler());
		register(new ValidateSoftwarePackAdditionRequest(), new ValidateSoftwarePackAdditionHandler());
		register(new FinalizeSoftwarePackAdditionRequest(), new FinalizeSoftwarePackAdditionHandler());
		register(new APITokenRequest(), AuthenticationRestrictionType.AUTHORIZE_REQUEST_API_TOKEN, new APITokenHandler());
		register(new SigningLoginRequest(), new SigningLoginHandler());
		// checks the agent's key itself: an agent whose key this run did not hand out logs in again
		register(new SigningGetWorkRequest(), new SigningGetWorkHandler());
		register(new SigningFinalizeWorkRequest(), AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE, new SigningFinalizeWorkHandler());
		register(new SigningWorkErrorRequest(), AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE, new SigningWorkErrorHandler());
		register(new APIInstallPackRequest(), AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL, new APIInstallPackHandler());
		register(new DeleteSoftwarePackVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_PACK_UNINSTALL, new DeleteSoftwarePackVersionHandler());
		register(new ImportLibraryVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_LIBRARY_IMPORT, new ImportLibraryVersionHandler());
		register(new DeleteLibraryVersionRequest(), AuthenticationRestrictionType.AUTHORIZE_LIBRARY_DELETE, new DeleteLibraryVersionHandler());
		// The last registration; the order matters only where two prototypes share a path, since
		// the later one replaces the earlier one.
		register(new DiscoverRcpIDsRequest(), AuthenticationRestrictionType.AUTHORIZE_DISCOVER_RCP_IUs, new DiscoverRcpIDsHandler());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Answered before any registration lookup, so the ping works even if init registered
		// nothing.
		if (PING_PATH.equals(getPath(req))) {
			resp.setContentType("text/plain");
			resp.getWriter().println("I'm alive");
			return;
		}
		// The console asks this until it answers 200 before it shows its login fields; a web
		// mapping that it checks is confirmed by the first line, the name of the mapped type.
		for (WSType type : WSType.values()) {
			// Builds the check URL for each mapped type, i.e. WSPath(type, "checkMapping"), and
			// answers with the first type whose full URL equals the request path.
			if (new WSPath(type, CHECK_MAPPING).getFullURL().equals(getPath(req))) {
				resp.setContentType("text/plain");
				resp.getWriter().println(type.name());
				return;
			}
		}
		// SigningService writes the whole response for this path itself.
		if (SigningService.RETRIEVE_PATH.equals(getPath(req))) {
			SigningService.getInstance().retrieve(req, resp);
			return;
		}
		// Every other GET gets 404, including the paths of registered web services, which are
		// served only through POST.
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = getPath(req);
		// E.g. "/delivery/action/ws/x" becomes "/ws/x" before the lookup.
		if (path.startsWith(ACTION_PREFIX + "/"))
			path = path.substring(ACTION_PREFIX.length());
		Registration registration = handlers.get(path);
		// An unknown path is refused before the body is read.
		if (registration == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		// A non-zip request leaves this map empty, so handlers always get a map, never null.
		Map<String, byte[]> streams = new HashMap<String, byte[]>();
		DeliveryWebServiceRequest<?> request;
		try {
			InputStream in = req.getInputStream();
			// The content type must equal "application/zip" exactly; a value with parameters added
			// takes the XML branch.
			if ("application/zip".equals(req.getContentType())) {
				byte[] data = null;
				ZipInputStream zip = new ZipInputStream(in);
				// Each entry is read whole into memory. With two entries of the same name the
				// later one wins, including two request-data entries.
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (REQUEST_DATA_ENTRY.equals(entry.getName()))
						data = zip.readAllBytes();
					else
						streams.put(entry.getName(), zip.readAllBytes());
				}
				// A zip without the request entry counts as unreadable and gets 400 like any other
				// serialization failure.
				if (data == null)
					throw new DeliverySerializationException("No " + REQUEST_DATA_ENTRY + " in the request");
				request = marshaller.unmarshalFromByteArray(registration.requestClass, data, false);
			} else {
				// Only the exact header value "true" switches on gunzipping; any other value or no
				// header reads the body as plain XML.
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
			// Runs after unmarshalling, because the key to check comes from the request body.
			ClientAuthorization authorization = AdminLoginHandler.authorize((AuthenticatedWebServiceRequest<?>) request, registration.restriction);
			if (authorization != ClientAuthorization.AUTHORIZED) {
				// The reason text sent with 403 is the ClientAuthorization's enum name.
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, authorization.name());
				return;
			}
		}

		IDeliveryWebServiceResponse response;
		try {
			// Any exception from the handler is logged and becomes a bare 500. Handlers report
			// refusals to the client as error statuses in the returned response instead.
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
			// A negative length leaves out Content-Length, so the container chooses how to frame
			// the body.
			if (streaming.getLength() >= 0)
				resp.setHeader("Content-Length", String.valueOf(streaming.getLength()));
			InputStream stream = streaming.getStream();
			try {
				stream.transferTo(resp.getOutputStream());
			} finally {
				// The handler's stream is closed even when writing it to the client fails.
				stream.close();
			}
			return;
		}
		// Only XML responses carry this header; raw streams above do not.
		resp.setHeader("sdc-response", "true");
		resp.setContentType("text/xml; charset=UTF-8");
		try {
			marshaller.marshalToOutputStream(response, resp.getOutputStream());
		} catch (DeliverySerializationException e) {
			// Wrapped because doPost may only throw IOException; the container then handles the
			// failure.
			throw new IOException(e);
		}
	}

	private static String getPath(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		// With no path info only the servlet path is used, e.g. "/ws" plus nothing gives "/ws".
		return req.getServletPath() + (pathInfo == null ? "" : pathInfo);
	}
}
