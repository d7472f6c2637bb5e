/*
 * Builds the Third-Party Library Signing group of the admin console for the server runtime model:
 * a capability toggle, a two-column table of keystore details and an upload button. modelChanged
 * sets the toggle from hasSigningKeystore() and feeds the runtime to the table. The table's
 * content provider gets its rows from a DetailsDecorator attached to the runtime, which builds
 * four name/value rows once and caches them until the model reloads. The upload button checks
 * server connectivity, opens UploadKeystoreDialog and on OK schedules a background job that sends
 * the request through the delivery web service client. Any failure is reported back on the UI
 * thread in an error dialog.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeKeystore;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreResponse;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SigningThirdPartyLibrarySection extends ConsoleImmutableModelObjectSection<ServerRuntime> {

  private TransGroup group;
  private CapabilityToggle keystoreCapability;
  private TransTableViewer keystoreViewer;
  private Button keystoreUpload;

  public SigningThirdPartyLibrarySection(IAdminDashboard dashboard) {
    super(dashboard);
  }

  @Override
  protected Control doCreateControls(Composite parent) {
    final ITransBrandingProvider branding = getDashboard().getBranding();
    
    this.group = new TransGroup("keystoresigning", branding, parent);
    GridLayout gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
    gl.marginRight = 10;
    gl.verticalSpacing = 0;
    group.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 100;
    group.setLayoutData(gd);
    group.setText("Third-Party Library Signing");

    group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.providing_signing_cert));

    this.keystoreCapability = new CapabilityToggle("keystoredetails", 
        getDashboard(), group, "Java Code-Signing Certificate", 
        "Configure your signing certificate for your company, or load " +
    		"a self-signed certificate with your organization's information " + 
    		"to allow library import to automatically sign libraries with your " + 
    		"certificate when needed.");
    GridData lgd = new GridData(SWT.FILL, SWT.FILL, true, false);
    lgd.widthHint = 340;
    lgd.verticalIndent = 4;
    lgd.horizontalIndent = 4;
    keystoreCapability.setLayoutData(lgd);
    keystoreCapability.setBackgroundContributor(group);

    KeystoreDetailsVisualization vis = new KeystoreDetailsVisualization();
    this.keystoreViewer = vis.createViewer(group);
    gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    gd.heightHint = 100;
    gd.verticalIndent = 6;
    this.keystoreViewer.getTable().setLayoutData(gd);
    
    // The content provider needs a ServerRuntime as input, which modelChanged supplies.
    keystoreViewer.setContentProvider(new DetailsContentProvider());

    /*
     * Add button.
     */

    this.keystoreUpload = new Button(group, SWT.PUSH);
    // Lets the group's access control govern the upload button.
    group.applyAccessControlToChild(keystoreUpload);
    keystoreUpload.setText("Upload keystore...");
    gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
    gd.verticalIndent = 4;
    keystoreUpload.setLayoutData(gd);
    keystoreUpload.addSelectionListener(new UploadKeystoreListener());

    TransCompatibility.setupControl(this.keystoreUpload);

    return group;
  }

  @Override
  protected void modelChanged() {
    ServerRuntime model = getModelObject();

    this.keystoreCapability.setSelected(model.hasSigningKeystore());
    this.keystoreViewer.setInput(model);
  }
  
  /**
   * Loads the runtime from the console root, which in turn drives modelChanged.
   */
  public void populate() {
    setModelObject(AdminConsoleRoot.getRoot().getServerRuntime());
  }

  // table structure

  private static final class KeystoreDetails {
    public final String name;
    public final String value;

    /**
     * The second argument becomes the displayed value of the row.
     */
    public KeystoreDetails(String name, String version) {
      this.name = name;
      this.value = version;
    }
  }

  /**
   * Attached to a ServerRuntime through getDecorator; initialize must supply the runtime before
   * getDetails is called.
   */
  public static final class DetailsDecorator implements IModelDecorator {

    private static final String NONE_SET = "Not set";

    private ServerRuntime serverRuntime;
    private KeystoreDetails[] values;

    /**
     * Always returns exactly four rows in fixed order. They are cached in values, so later calls
     * return the same array until modelReloaded clears it.
     */
    public KeystoreDetails[] getDetails() {
      if (values == null) {
        values = new KeystoreDetails[4];
        final ServerRuntimeKeystore keystore = serverRuntime.getSigningKeystore();
        // An expiry of zero or less counts as no usable keystore, so with expiresOn of 0 all four
        // rows read Not set even when a keystore object exists.
        if (keystore != null && keystore.getExpiresOn() > 0L) {
          
          // The expiry is epoch milliseconds shown as a medium-length date in the default locale.
          values[0] = new KeystoreDetails("Certificate expires", DateFormat.getDateInstance(DateFormat.MEDIUM)
              .format(new Date(keystore.getExpiresOn())));
          values[1] = new KeystoreDetails("TSA URL configured", (keystore.isUsesTSAURL() ? "Configured" : "Not configured"));
          // String.valueOf turns a null alias or filename into the text null rather than failing.
          values[2] = new KeystoreDetails("Signing key alias", String.valueOf(keystore.getKeyAlias()));
          values[3] = new KeystoreDetails("Keystore filename", String.valueOf(keystore.getFilename()));
        } else {
          values[0] = new KeystoreDetails("Certificate expires", NONE_SET);
          values[1] = new KeystoreDetails("TSA URL configured", NONE_SET);
          values[2] = new KeystoreDetails("Signing key alias", NONE_SET);
          values[3] = new KeystoreDetails("Keystore filename", NONE_SET);
        }
      }
      return values;
    }

    @Override
    public void initialize(ModelObject object, Object data) {
      this.serverRuntime = (ServerRuntime) object;
    }

    @Override
    public void modelReloaded() {
      // Dropping the cache makes the next getDetails call rebuild the rows from the reloaded
      // runtime.
      values = null;
    }

  }

  /**
   * The column headers are these constant names as written, Name and Value.
   */
  private static enum KeystoreDetailsColumns {
    Name,
    Value
  }

  private class KeystoreDetailsVisualization extends TraditionalTransTableVisualization<KeystoreDetails, KeystoreDetailsColumns> {

    public KeystoreDetailsVisualization() {
      super("keystoredetails", getDashboard().getBranding(), KeystoreDetailsColumns.class);
    }

    @Override
    protected String getText(KeystoreDetails element, KeystoreDetailsColumns column) {
      switch (column) {
        case Name:
          return element.name;
        case Value:
          return element.value;
      }
      // Needed because the compiler cannot see that the switch covers both constants.
      return "";
    }

    @Override
    protected int compare(KeystoreDetails a, KeystoreDetails b) {
      return a.name.compareToIgnoreCase(b.name);
    }

    @Override
    protected String getColumnHeader(KeystoreDetailsColumns column) {
      return column.name();
    }

    @Override
    protected ColumnLayoutData getColumnLayoutData(KeystoreDetailsColumns column, TransTableViewer viewer) {
      // Both columns use the same tight-fit layout.
      return new TransColumnFitTightData();
    }

    @Override
    protected ITransTableRenderer getRenderer() {
      return new TransTableRowRenderer(getRowHeight());
    }

  }
  
  private class DetailsContentProvider implements IStructuredContentProvider {

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
      ServerRuntime runtime = (ServerRuntime) inputElement;
      DetailsDecorator decorator = runtime.getDecorator(DetailsDecorator.class, null);
      return decorator.getDetails();
    }

  }

  // upload processing

  public class UploadKeystoreListener extends SelectionAdapter {
    /**
     * Stops before opening the dialog when the server cannot be reached.
     */
    public void widgetSelected(SelectionEvent e) {
      if (!getDashboard().validateServerConnectivity(group.getShell(), "Third Party Library Signing"))
        return;

      UploadKeystoreDialog ukd = new UploadKeystoreDialog(
          new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
          group.getShell());
      // A cancelled dialog schedules nothing; only OK sends the request.
      if (ukd.open() == Dialog.OK) {
        UploadKeystoreRequest request = ukd.getUploadRequest();
        new UploadKeystoreJob(request).schedule();
      }
    }
  }

  /**
   * Runs the upload off the UI thread so the console stays responsive while the web service call
   * is in progress.
   */
  public class UploadKeystoreJob extends Job {

    private UploadKeystoreRequest request;

    public UploadKeystoreJob(UploadKeystoreRequest request) {
      super("upload-keystore");
      this.request = request;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IStatus run(IProgressMonitor monitor) {
      String errorMessage = null;

      try {
        UploadKeystoreResponse resp;
        resp = DeliveryWebServiceClient.getInstance().invoke(request);

        /*
         * Process error messages
         */

        if (!resp.getStatus().isOK()) {
          errorMessage = resp.getStatus().getMessage();
        }
      } catch (Exception e) {
        // Exceptions from the call are caught and their string form is added to a fixed message.
        errorMessage = "Low-level error uploading keystore to server.\n\n" + e;
      }

      if (errorMessage != null) {
        // The dialog must be opened on the UI thread, so it is queued there instead of being
        // opened from the job's thread.
        Display.getDefault().asyncExec(new ShowErrorMessageRunnable(errorMessage));
      }

      return Status.OK_STATUS;
    }

  }

  public class ShowErrorMessageRunnable implements Runnable {

    private String errorMessage;

    public ShowErrorMessageRunnable(String errorMessage) {
      this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
      // The shell is looked up only when the runnable runs on the UI thread, not when the job
      // creates it.
      TransMessageDialog.openError(new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
          group.getShell(), "Unable to Upload Keystore", errorMessage);
    }

  }

}
