/*
 * Static helpers for the admin console's statistics-sharing program. They download the stats
 * archive from the delivery hub, upload bytes to a URL over HTTP, record when stats were last sent
 * in configuration-scope preferences, and start the wizard sequences. The timestamp written by
 * statisticsSent is the one shouldShowSuccessNotification reads. hasDisabledSuccessProgram gates
 * both the notification and every sequence. sendParticipateData unzips a stats archive, parses it
 * into a model and copies its server identity into the participate record, then marshals that
 * record and uploads it through sendStatistics.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessServerData;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsResponse;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.container.SDCSuccessContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.internal.DeliveryPulseClient;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.processors.SDCSuccessUploadStatisticsRequest;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class SDCSuccessServices {
    /**
     * Identifiers of the three wizard sequences; each is handed to showSequence, which starts an
     * isolated child machine for it.
     */
    private static final String SDC_SUCCESS_SEQUENCE_ID = "oneinstall.admin.sdc.success"; //$NON-NLS-1$
    private static final String SDC_SUCCESS_SEQUENCE_ON_ID = "oneinstall.admin.sdc.success.on"; //$NON-NLS-1$
    private static final String SDC_SUCCESS_NOW_SEQUENCE_ID = "oneinstall.admin.sdc.success.report.now"; //$NON-NLS-1$
    public static final String SDC_SUCCESS_NO_SHOW_PREF = "sdc.success.no.show"; //$NON-NLS-1$
    /**
     * Preference key, under the plugin's configuration node, for the epoch millis of the last
     * send.
     */
    public static final String SDC_SUCCESS_LAST_SENT = "sdc.success.last.sent"; //$NON-NLS-1$
    /**
     * One week in milliseconds: 1000*60*60*24*7 = 604,800,000; the first operand is a long
     * literal, so the whole product is computed in long.
     */
    private static final long WEEK = 1000l * 60l * 60l * 24l * 7l;

    /**
     * Calls the delivery web service and returns the response stream fully buffered in memory.
     * Progress is split 5 for the request, 10 for the call and 5 for the copy, matching the 20
     * given to beginTask.
     */
    public static byte[] downloadStats(IProgressMonitor iProgressMonitor) throws DeliveryException, IOException {
        final SubMonitor monitor = SubMonitor.convert(iProgressMonitor);
        monitor.beginTask("Downloading stats from delivery Hub", 20); //$NON-NLS-1$

        SDCSuccessStatsRequest request = new SDCSuccessStatsRequest();
        monitor.worked(5);
        SDCSuccessStatsResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
        monitor.worked(10);
        // A null status counts as success, and the stream is read as-is; only a status matching
        // ERROR aborts with a DeliveryException.
        if (response.getStatus() != null) {
            if (response.getStatus().matches(IStatus.ERROR)) {
                throw new DeliveryException("Can not download stats from Delivery Hub"); //$NON-NLS-1$
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole download is held in memory, so the returned array is as large as the stats
        // themselves.
        StreamServices.copy(response.getStream(), bos);
        monitor.worked(5);
        return bos.toByteArray();
    }

    /**
     * Stamps the current time as the last-sent date and flushes the node so it is persisted; a
     * flush failure is only logged, never thrown to the caller.
     */
    public static void statisticsSent() {
        IEclipsePreferences node = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$
        node.putLong(SDC_SUCCESS_LAST_SENT, System.currentTimeMillis());
        try {
            node.flush();
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Could not persist last sent sdc success program date", e);
        }
    }

    /**
     * Returns true only when the program is not disabled, a send has been recorded, and at least
     * two weeks have passed since it. Example: sent at t, checked at t + 15 days gives a diff of
     * 15 days, which is at least 14, so true; at t + 13 days the result is false.
     */
    public static boolean shouldShowSuccessNotification(IAdminDashboard dashboard) {
        if (hasDisabledSuccessProgram()) {
            return false;
        }

        ConfigurationScope configurationScope = new ConfigurationScope();
        IEclipsePreferences node = configurationScope.getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$

        long lastSent = node.getLong(SDC_SUCCESS_LAST_SENT, -1);
        // The default of -1 means nothing was ever sent, and an install with no recorded send gets
        // no reminder.
        if (lastSent <= 0) {
            return false;
        }
        long diff = System.currentTimeMillis() - lastSent;
        if (diff >= WEEK * 2) {
            return true;
        }
        return false;
    }

    /**
     * The three public entry points differ only in the sequence id they start.
     */
    public static void showSDCSuccess(Shell parentShell, IAdminDashboard dashboard) {
        showSequence(parentShell, dashboard, SDC_SUCCESS_SEQUENCE_ID);
    }

    public static void showSDCOnSuccess(Shell parentShell, IAdminDashboard dashboard) {
        showSequence(parentShell, dashboard, SDC_SUCCESS_SEQUENCE_ON_ID);
    }

    public static void showSendNowSDCSuccess(Shell parentShell, IAdminDashboard dashboard) {
        if (hasDisabledSuccessProgram()) {
            return;
        }
        showSequence(parentShell, dashboard, SDC_SUCCESS_NOW_SEQUENCE_ID);
    }

    /**
     * Builds an isolated child machine from the dashboard's machine and wires a new context
     * provider to a dialog container on the given shell. It stores the dashboard in the success
     * context, merges the bundled installer definition into the instance, then runs the machine.
     * It returns silently when the program is disabled, the shell is disposed, or the definition
     * cannot be loaded.
     */
    private static void showSequence(Shell parentShell, IAdminDashboard dashboard, String sequenceId) {
        if (hasDisabledSuccessProgram()) {
            return;
        }

        if (parentShell.isDisposed()) {
            return;
        }
        ISequenceMachine sequenceMachine = dashboard.getContextProvider().getSequenceMachine().newIsolatedChildMachine(sequenceId);

        IBaseContextProvider contextProvider = InstallerContextProvider.createContext(sequenceMachine);
        SDCSuccessContainer container = new SDCSuccessContainer(parentShell);

        contextProvider.setContainer(container);

        IScopedContextProvider scopedContextProvider = contextProvider.scopedContext(container);

        IInstallerInstanceContext installerInstanceContext = scopedContextProvider.getContext(IInstallerInstanceContext.class);
        MInstallerInstance installerInstance = installerInstanceContext.getInstallerInstance();

        ISDCSuccessContext sdcSuccessContext = scopedContextProvider.getContext(ISDCSuccessContext.class);
        // SDCSuccessWelcomeModule reads the dashboard back from this context to build its page, so
        // this must happen before run.
        sdcSuccessContext.setDashboard(dashboard);

        MInstallerDefinition definition = null;
        try {
            Bundle bundle = Activator.getDefault().getBundle();
            // OSGi getEntry returns null for a missing path; the exception that then follows in
            // toURI is caught below, so the wizard is not shown.
            URL entry = bundle.getEntry("definitions/sdc-success/installer.xml"); //$NON-NLS-1$
            definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(entry.toURI());
        } catch (Exception e) {
            DeliveryLog.admin().log(Level.SEVERE, "An error occurred while displaying the SDC Success wizard", e);
            return;
        }
        // The merge comes after the catch, so a failed load never reaches the instance or the run.
        installerInstance.mergeWith(definition);

        sequenceMachine.run(contextProvider, container);
    }

    /**
     * The host, port and scheme of the parsed URI configure the client, while the full URI goes
     * into the request. Connect attempts are set to 3, and an HTTP error surfaces as
     * HttpErrorResponse.
     */
    public static void sendStatistics(byte[] stats, String path) throws URISyntaxException, HttpErrorResponse, IOException {
        URI statsUri = URIUtil.fromString(path);
        DeliveryPulseClient client = new DeliveryPulseClient(statsUri.getHost(), statsUri.getPort(), statsUri.getScheme());
        client.setAttemptsOnConnectError(3);
        client.execute(new SDCSuccessUploadStatisticsRequest(statsUri, stats));
    }

    /**
     * Reads the disable flag from the admin console root's server runtime; while no runtime is
     * known, the program counts as enabled.
     */
    public static boolean hasDisabledSuccessProgram() {
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        ServerRuntime serverRuntime = root.getServerRuntime();
        if (serverRuntime == null) {
            return false;
        }
        return serverRuntime.hasDisableSuccessProgram();
    }
    
    /**
     * Parses the unzipped stats as an SDCSuccessData model, then fills participate from its server
     * data: deployment guid, host, port and the agree choice. It marshals participate and uploads
     * it to url. If the stats carry no server data, participate goes out with whatever fields it
     * already held, and agree is not applied.
     */
    public static void sendParticipateData(String url, byte[] data, SDCSuccessParticipate participate, boolean agree) throws Exception {
    	String contents = getContents( data );
    	// copyFileEntry decodes the text as UTF-8, and it is re-encoded as UTF-8 here for the
    	// unmarshaller.
    	SDCSuccessData statsModel = DeliveryMarshaller.getInstance().unmarshalFromByteArray(SDCSuccessData.class, contents.getBytes("UTF-8"), true);
    	SDCSuccessServerData serverData = statsModel.getServerData();
    	if ( serverData != null ){
            participate.setDeployment( serverData.getDeploymentGuid() );
            participate.setHost( serverData.getHost() );
            // The port is sent as text; for example 8080 becomes "8080".
            participate.setPort( String.valueOf( serverData.getPort() ) );
            participate.setEnabled( agree );
        }

    	ByteArrayOutputStream content = new ByteArrayOutputStream();
    	DeliveryMarshaller.getInstance().marshalToOutputStream(participate, content);
        sendStatistics(content.toByteArray(), url);
    }

	/**
	 * Returns the text of every file entry in the zip bytes, joined in archive order. Failures are
	 * logged and rethrown unchanged, and an empty array yields an empty string.
	 */
	private static String getContents(byte[] stats) throws Exception {
		StringBuilder result = new StringBuilder();
		try
		{
			ByteArrayInputStream baos = new ByteArrayInputStream( stats );
			copyFileEntry(result, baos);
		}
		catch ( Exception e )
		{
			DeliveryLog.io().log( Level.SEVERE, "Error while extracting stats file", e);
			throw e;
		}
		return result.toString();
	}
	
	/**
	 * Appends each non-directory entry, decoded as UTF-8, to result with no separator; entries "a"
	 * and "b" give "ab". Any IOException is rewrapped with a fixed message and the original as its
	 * cause.
	 */
	private static void copyFileEntry(StringBuilder result, InputStream baos) throws IOException, FileNotFoundException {
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(baos));
			try {
				ZipEntry entry = null;
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					// Closing destination flushes its buffered bytes into content; reading content
					// before the close could miss the tail of the entry.
					OutputStream destination = new BufferedOutputStream(content);
					try {
						// ZipInputStream reports end-of-stream at the end of each entry, so each
						// pass takes the bytes of one entry only.
						StreamServices.copy(zis, destination);
					} finally {
						destination.close();
					}
					byte[] byteArray = content.toByteArray();
					String string = new String(byteArray, "UTF-8");
					result.append(string);
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			IOException ex = new IOException("Could not extract sdc success contents");
			ex.initCause(e);
			throw ex;
		}
	}

}
