/*
 * Binds one text field to the web mapping URL of a single WSType. Each edit hides the error
 * decoration, stores the text, and asks the dialog to recheck its localhost binding. populate
 * fills the field from the server runtime's current mapping. validate checks the URL's syntax and
 * scheme, then requests the URL with checkMapping appended and expects the response's first line
 * to be the type's name. Failures are shown through the field decoration, and those decoration
 * changes are posted to the display with asyncExec rather than applied directly.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;

class URIWebMappingElement implements ModifyListener {
    private TransText text;
    private WSType wsType;
    private ControlDecoration decoration;
    /**
     * Holds the last text seen by modifyText and stays null until the first edit; getMapping turns
     * that null into an empty string.
     */
    private String mapping;
    private final WebMappingsDialog webMappingsDialog;

    public URIWebMappingElement(WebMappingsDialog webMappingsDialog, TransText text, WSType wsType, ControlDecoration decoration) {
        this.webMappingsDialog = webMappingsDialog;
        this.wsType = wsType;
        this.decoration = decoration;
        this.text = text;
        // Registering here means every text change, including populate's setText, updates the
        // mapping field.
        text.addModifyListener(this);
    }

    public TransText getText() {
        return text;
    }

    public WSType getWsType() {
        return wsType;
    }

    public String getMapping() {
        if (this.mapping == null)
            return "";
        return mapping;
    }

    public ControlDecoration getDecoration() {
        return decoration;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        decoration.hide();
        mapping = text.getText();
        webMappingsDialog.bindLocalhostCheck();
    }

    public boolean isUpdated() {
        // A blank value counts as a change only when the runtime currently has a mapping, because
        // that change would remove it. Otherwise a trailing slash is added before comparing with
        // the default URL; for example, an entry that differs from the default only by a missing
        // final slash counts as unchanged.
        String val = getMapping().trim();
        if (val.trim().length() == 0) {
            // blank values mean we are removing the mapping
            if (AdminConsoleRoot.getRoot().getServerRuntime().getWebMappingFor(wsType) == null)
                return false;
            else
                return true;
        }

        // the value has to be different from the default mapping
        if (!val.endsWith("/"))
            val = val + "/";
        return !val.equals(DeliveryURLService.getInstance().getDefaultURLTo(wsType, "/"));
    }

    public void populate() {
        // Reverse-proxied types show their default URL as a hint, and all other types show "not
        // configured". The text is set only when the runtime has a mapping, so an unmapped field
        // stays empty and shows the hint.
        if (wsType.isReverseProxied()) {
            text.setMessage(DeliveryURLService.getInstance().getDefaultURLTo(wsType, "/"));
        } else {
            text.setMessage("not configured");
        }
        ServerRuntime runtime = AdminConsoleRoot.getRoot().getServerRuntime();
        if (runtime != null) {
            ServerRuntimeWebMapping mapping = runtime.getWebMappingFor(wsType);
            if (mapping != null) {
                text.setText(mapping.getURI());
            }
        }
    }

    public void updateDecoration(String message, ControlDecoration decoration) {
        // Nothing is posted once the display is disposed; otherwise the change runs later on the
        // UI thread.
        if (text.getDisplay().isDisposed())
            return;
        text.getDisplay().asyncExec(new UpdateDecorationRunnable(message, decoration));
    }

    private final class UpdateDecorationRunnable implements Runnable {
        private final String message;
        private final ControlDecoration decoration;

        private UpdateDecorationRunnable(String message, ControlDecoration decoration) {
            this.message = message;
            this.decoration = decoration;
        }

        @Override
        public void run() {
            // A non-null message shows it as an error, using the registry's standard error image
            // if none is set yet; a null message hides the decoration.
            if (message != null) {
                decoration.setDescriptionText(message);
                if (decoration.getImage() == null) {
                    Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
                    decoration.setImage(image);
                }
                decoration.show();
            } else {
                decoration.hide();
            }
        }
    }

    /**
     * Returns true without any network call for an unchanged value, a type that is not reverse
     * proxied, or a blank entry. Otherwise it returns false, with the decoration set, on bad
     * syntax, a missing scheme or host, a non-http scheme, a non-200 reply or an unexpected first
     * line.
     */
    public boolean validate(SubMonitor subMonitor) {
        subMonitor.beginTask("validating " + getMapping(), 1);
        try {
            if (!isUpdated()) {
                return true;
            }

            if (!wsType.isReverseProxied()) {
                return true;
            }

            if (mapping.length() == 0) {
                return true;
            }

            String val = getMapping();

            if (val.trim().length() == 0) {
                return true;
            }

            URI u = null;
            try {
                u = URIUtil.fromString(val);
            } catch (URISyntaxException e1) {
                updateDecoration("Invalid URL", decoration);
                return false;
            }

            // A bare relative path such as "pulse/web" parses without error but has no scheme or
            // host, so it is rejected here.
            String protocol = u.getScheme();
            String host = u.getHost();
            if (protocol == null || host == null) {
                updateDecoration("Need to provide the Scheme and Host", decoration);
                return false;
            }
            if (!protocol.equals("http") && !protocol.equals("https")) {
                updateDecoration("The Scheme must be http or https", decoration);
                return false;
            }
            // The probe targets the entered URI with a checkMapping segment appended, and expects
            // a mapped server to answer there.
            u = URIUtil.append(u, "checkMapping");
            HttpURLConnection conn = null;
            BufferedReader rd = null;
            try {
                conn = (HttpURLConnection) u.toURL().openConnection();
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    updateDecoration("Incorrect mapping; received error code " + conn.getResponseCode() + " for " + URIUtil.toUnencodedString(u), decoration);
                    return false;
                }
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String firstLine = rd.readLine();
                // The first response line must equal the enum name of the web service type. A
                // mismatch longer than 50 characters is cut to 50 plus "..." before it is shown.
                if (firstLine.equals(wsType.name().toString())) {
                    // mapping is confirmed
                } else {
                    if (firstLine.length() > 50) {
                        firstLine = firstLine.substring(0, 50) + "...";
                    }
                    updateDecoration("Incorrect mapping; first line received was " + firstLine + " for " + URIUtil.toUnencodedString(u), decoration);
                    return false;
                }
            } catch (Exception e) {
                // Any exception during connecting or reading is logged at WARNING with its class
                // and message, and the same details are shown on the field.
                DeliveryLog.io().log(Level.WARNING, "Unable to connect to " + URIUtil.toUnencodedString(u) + "; " + e.getClass().getSimpleName() + " " + e.getMessage(), e);
                updateDecoration("Unable to connect to this URL; " + e.getClass().getSimpleName() + " " + e.getMessage(), decoration);
                return false;
            } finally {
                // The reader and the connection are released on every path, including the early
                // returns inside the try.
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                        // nothing more to release
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }

            return true;
        } finally {
            // The outer finally marks the monitor done even when validation returns early.
            subMonitor.done();
        }
    }
}
