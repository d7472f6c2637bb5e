/*
 * Builds and runs the SWT window of a background service: a header image, a collapsible
 * preferences panel for entering server URLs and toggling auto-start, and a scrolled list with one
 * status row per server connection. initializeShell must run first on the UI thread, because every
 * other method uses the widgets it creates; hookToConnections must follow before any
 * addConnection, since rows consult the connections model for whether a remove button is shown.
 * Each rendered row installs an UpdateConnectionStatus runnable as its connection's UI handler. A
 * daemon RefreshJob replays those handlers on the UI thread every half second to refresh icon,
 * status text and counts. Rows leave through removeConnectionUI, reached either from a row's
 * remove button or from removeConnection, which other threads may call. The auto-start flag is
 * kept in a properties file under the install location.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.workservice.ui.WorkserviceBrandingProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Apart from removeConnection and the RefreshJob thread, which hand their work to the display
 * thread, methods here touch widgets directly and so must be called on the SWT UI thread.
 */
public class WorkserviceWindow {
	private static final String BUNDLEID = "";
	
	private Shell shell;
	private Color white;
	private Color black;
	private Color lightGray;
	private Color darkGray;
	/**
	 * Cleared by the first focusOnShell call, so the window is centred only the first time it
	 * opens and keeps any later position the user gives it.
	 */
	private boolean firstShow = true;
	private Composite body;
	private WorkserviceConnections connections;
	/**
	 * Non-null only while no connection row exists; addConnection disposes it and nulls it, and
	 * setupFirstTimeLabel recreates it when the last row is removed.
	 */
	private Label firstLabel;
	/**
	 * Row order as shown on screen; RefreshJob walks this list on every tick to run each
	 * connection's UI handler.
	 */
	private List<AbstractWorkserviceConnection> renderedConnections = new ArrayList<AbstractWorkserviceConnection>();
	private Label firstDivider;
	private Image imgError;
	private Image imgConnecting;
	private Image imgDownloading;
	private Image imgSigning;
	private Image imgUploading;
	private Image imgWaiting;
	private Font bigFont;
	private Text serverURLText;
	private TransHyperlink showConfigurationLabel;
	private Composite details;
	/**
	 * Kept so layoutParent can flip the exclude flag in step with the panel's visibility, making
	 * the hidden panel take no layout space.
	 */
	private GridData detailsGridData;
	private Composite addControlComp;
	private Button autoStartButton;
	private TrayItem trayItem;
	private Button addServerButton;
	private ControlDecoration serverURLError;
	private Label serverURLHeader;
	/**
	 * Maps each connection to its row composite so removeConnection can find the row from another
	 * thread; access there is guarded by synchronizing on this map.
	 */
	private Map<AbstractWorkserviceConnection, Composite> uiConnections = new HashMap<AbstractWorkserviceConnection, Composite>();
	private Composite connectionsComp;
	private ScrolledComposite scrolledComp;

	/**
	 * Tears down one row: stops the connection, drops it from the model and the render list,
	 * disposes its widgets, restores the intro text if no rows remain, and relays out the scroll
	 * area.
	 */
	private void removeConnectionUI(AbstractWorkserviceConnection conn, Composite composite) {
		conn.shutdown();
		this.connections.removeConnection(conn);
		this.renderedConnections.remove(conn);
		composite.dispose();
		
		// Emptying the list brings back the intro divider and label, so the body never shows an
		// empty list without guidance.
		if (this.renderedConnections.isEmpty())
			setupFirstTimeLabel();
		
		// The removed server's URL is put back in the entry field so it can be edited or re-added;
		// setting the text fires AddURLModifyListener, which re-runs validateServerURL and enables
		// the add button for a valid URL.
		this.serverURLText.setText(conn.getServerURLAsText());
		((Composite) this.scrolledComp.getContent()).layout(true, true);
		
		refreshScrolledComp();
	}

	/**
	 * Creates the shell and all fixed widgets, caches images and the large font, and finally
	 * starts the refresh thread, which reads the shell field and so may only start once the shell
	 * exists.
	 */
	public void initializeShell(final Display display) {
		//create the shell
		this.shell = new Shell(display, SWT.CLOSE);
		
		//define colors
		this.white = new Color(display, 255, 255, 255);
		this.black = new Color(display, 0, 0, 0);
		this.lightGray = new Color(display, 0x80, 0x80, 0x80);
		this.darkGray = new Color(display, 0x5a, 0x5a, 0x5a);
		
		this.shell.setBackground(this.white);
		
		//setup size of window
		this.shell.setSize(540, 400);
		
		//create common layout for the shell
		GridLayout bodyLayout = new GridLayout(1, false);
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		bodyLayout.verticalSpacing = 0;
		bodyLayout.marginRight = 0;
		this.shell.setLayout(bodyLayout);
		
		this.shell.setText("SDC Workservice");
		
		//add shell icons
		Image[] images = new Image[6];
		// Icons are supplied from 256 down to 16 pixels so the platform can pick the size that
		// fits each place it shows the window icon.
		images[0] = Activator.getInstance().getImage("sdc-icon256.png");
		images[1] = Activator.getInstance().getImage("sdc-icon128.png");
		images[2] = Activator.getInstance().getImage("sdc-icon64.png");
		images[3] = Activator.getInstance().getImage("sdc-icon48.png");
		images[4] = Activator.getInstance().getImage("sdc-icon32.png");
		images[5] = Activator.getInstance().getImage("sdc-icon16.png");
		this.shell.setImages(images);
		
		//first label in shell is a nice decoration for the header region
		Label decoImage = new Label(this.shell, SWT.NONE);
		decoImage.setImage(Activator.getInstance().getImage("workservice-header.png"));
		
		//we need a body region to put our scroller into, etc
		this.body = new Composite(this.shell, SWT.NONE);
		this.body.setBackground(this.white);
		GridLayout bodyLayout2 = new GridLayout(1, false);
		bodyLayout2.marginWidth = 0;
		bodyLayout2.marginLeft = 10;
		bodyLayout2.marginRight = 0;
		bodyLayout2.marginHeight = 0;
		bodyLayout2.marginTop = 6;
		bodyLayout2.marginBottom = 10;
		bodyLayout2.verticalSpacing = 10;
		this.body.setLayout(bodyLayout2);
		this.body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		//add the add/remove controls
		setupAddControls();
		
		//on start we do not have any connections so we need a label to walk people through
		//connecting to Hub servers
		setupFirstTimeLabel();
		
		//now, space for the scrolled area to house our connections
		Composite scrollContainer = new Composite(this.body, SWT.NONE);
		scrollContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollContainer.setLayout(new FillLayout());
		scrollContainer.setBackground(this.white);
		
		//create the scrolled composite area - it always has to have something inside it
		//so what we do is create a composite, and add our contents into that composite
		this.scrolledComp = new ScrolledComposite(scrollContainer, SWT.V_SCROLL);
		this.scrolledComp.setBackground(this.white);
		this.scrolledComp.setAlwaysShowScrollBars(true);
		this.scrolledComp.setExpandHorizontal(true);
		// With both expansions on, the content fills the viewport and the minimum size alone
		// decides when the scroll bar becomes active.
		this.scrolledComp.setExpandVertical(true);

		this.connectionsComp = new Composite(this.scrolledComp, SWT.NONE);
		this.connectionsComp.setBackground(this.white);
		GridLayout connectionsLayout = new GridLayout(1, false);
		connectionsLayout.marginWidth = 0;
		connectionsLayout.marginHeight = 0;
		connectionsLayout.marginTop = 6;
		connectionsLayout.marginBottom = 10;
		connectionsLayout.verticalSpacing = 10;
		this.connectionsComp.setLayout(connectionsLayout);
		this.connectionsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.scrolledComp.setContent(this.connectionsComp);
		
		// The listener receives both the scroller and its content, so it can react to resizes of
		// the scrolled area.
		this.scrolledComp.addControlListener(new GetScrolledCompositeControlListener(this.scrolledComp, this.connectionsComp));
		
		//scroll five times the default increment per step
		this.scrolledComp.getVerticalBar().setIncrement(this.scrolledComp.getVerticalBar().getIncrement() * 5);
		
		//set the focus on the scroller when activated so it can be scrolled using the arrow keys
		this.scrolledComp.addListener(SWT.Activate, new Listener() {	
			@Override
			public void handleEvent(Event event) {
				scrolledComp.setFocus();
			}
		});
  	
		Rectangle visible = this.scrolledComp.getClientArea();
		// Width is pinned to the visible width and height left free, so the minimum height equals
		// the content's natural height and vertical scrolling starts once the rows grow taller
		// than the viewport.
		this.scrolledComp.setMinSize(this.connectionsComp.computeSize(visible.width, SWT.DEFAULT));
		
		this.scrolledComp.layout(true, true);
		
		//setup window listeners
		this.shell.addShellListener(new WindowShellListener());

		//cache images - load only once
		this.imgError = Activator.getInstance().getImage("error32.png");
		this.imgConnecting = Activator.getInstance().getImage("connecting32.png");
		this.imgDownloading = Activator.getInstance().getImage("downloading32.png");
		this.imgSigning = Activator.getInstance().getImage("signing32.png");
		this.imgUploading = Activator.getInstance().getImage("uploading32.png");
		this.imgWaiting = Activator.getInstance().getImage("waiting32.png");
		
		//create font for the labels
		FontData currentFont = this.body.getFont().getFontData()[0];
		// The count labels use the body font enlarged by three points, for example 9 becomes 12,
		// keeping the same face name.
		this.bigFont = new Font(display, currentFont.getName(), currentFont.getHeight() + 3, SWT.NONE);
		
		//create the refresh engine
		new RefreshJob().start();
	}
	
	/**
	 * Returns a divider image label on a white background; callers attach their own layout data,
	 * such as a column span.
	 */
	private Label addDivider(Composite comp) {
		Label ret = new Label(comp, SWT.NONE);
		ret.setImage(Activator.getInstance().getImage("divider.png"));
		ret.setBackground(this.white);
		return ret;
	}
	
	/**
	 * Builds the top area: a two-column strip holding the Preferences and Exit links, and below it
	 * a three-column details panel spanning both columns, with the add-server row and then the
	 * auto-start row. The details panel starts hidden and excluded from layout.
	 */
	private void setupAddControls() {
		this.addControlComp = new Composite(this.body, SWT.NONE);
		GridData controlsData = new GridData(SWT.CENTER, SWT.TOP, false, false);
		controlsData.widthHint = 510;
		this.addControlComp.setLayoutData(controlsData);
		GridLayout autoStartLayoutData = new GridLayout(1, false);
		// On macOS the horizontal gap between columns is zero; every other OS gets 4 pixels.
		autoStartLayoutData.horizontalSpacing = "macosx".equals(Platform.getOS()) ? 0 : 4;
		autoStartLayoutData.marginHeight = 0;
		autoStartLayoutData.marginWidth = 0;
		autoStartLayoutData.marginLeft = 0;
		autoStartLayoutData.marginRight = 15;
		this.addControlComp.setLayout(autoStartLayoutData);
		this.addControlComp.setBackground(this.white);
		
		Composite controls = new Composite(this.addControlComp, SWT.NONE);
		GridData controlsData2 = new GridData(SWT.CENTER, SWT.TOP, true, false);
		controlsData2.widthHint = 510;
		
		GridLayout controlsData2Layout = new GridLayout(2, false);
		controlsData2Layout.marginHeight = 0;
		controlsData2Layout.marginWidth = 0;
		controlsData2Layout.horizontalSpacing = 10;
		controlsData2Layout.marginRight = 15;
		controls.setLayout(controlsData2Layout);
		
		controls.setBackground(this.white);
		GridData controlsDataLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
		controlsDataLayoutData.widthHint = 510;
		controls.setLayoutData(controlsDataLayoutData);
		
		WorkserviceBrandingProvider brandingProvider = new WorkserviceBrandingProvider();
		
		this.showConfigurationLabel = new TransHyperlink("arrowlabel", brandingProvider, controls);
		GridData showConfigurationLabelData = new GridData(SWT.RIGHT, SWT.TOP, true, false);
		this.showConfigurationLabel.setLayoutData(showConfigurationLabelData);
		this.showConfigurationLabel.setText("Preferences");
		this.showConfigurationLabel.setBackground(this.white);
		this.showConfigurationLabel.addSelectionListener(new ToggleDetailsSelectionListener());
		
		TransHyperlink exitButton = new TransHyperlink("exit", brandingProvider, controls);
		exitButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		exitButton.setText("Exit");
		exitButton.setBackground(this.white);
		exitButton.addSelectionListener(new ConfirmExitListener());
		
		this.details = new Composite(controls, SWT.NONE);
		// Spanning two columns and one row puts the details panel on its own line beneath both
		// links.
		GridData detailsLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		detailsLayoutData.widthHint = 490;
		GridLayout detailsLayout = new GridLayout(3, false);
		detailsLayout.horizontalSpacing =  "macosx".equals(Platform.getOS()) ? 0 : 4;
		detailsLayout.marginHeight = 0;
		detailsLayout.marginWidth = 0;
		detailsLayout.marginRight = 0;
		this.detailsGridData = detailsLayoutData;
		this.details.setLayout(detailsLayout);
		this.details.setBackground(this.white);
		this.details.setLayoutData(this.detailsGridData);
		
		this.serverURLHeader = new Label(this.details, SWT.NONE);
		this.serverURLHeader.setForeground(this.lightGray);
		this.serverURLHeader.setBackground(this.white);
		this.serverURLHeader.setText("Add server:");
		this.serverURLHeader.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		this.serverURLText = new Text(this.details, SWT.BORDER | SWT.FLAT);
		this.serverURLText.setMessage("http://server:port");
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 6;
		this.serverURLText.setLayoutData(data);
		this.serverURLText.addModifyListener(new AddURLModifyListener());
		
		// The error marker is attached at the text field's top-left corner and stays hidden until
		// validateServerURL finds a problem.
		this.serverURLError = new ControlDecoration(this.serverURLText, SWT.LEFT | SWT.TOP);
		this.serverURLError.hide();
		
		this.addServerButton = new Button(this.details, SWT.PUSH);
		this.addServerButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		this.addServerButton.setImage(Activator.getInstance().getImage("add16.png"));
		this.addServerButton.setBackground(this.white);
		this.addServerButton.addSelectionListener(new AddServerSelectionListener());
		
		Label startLabel = new Label(this.details, SWT.NONE);
		startLabel.setForeground(this.lightGray);
		startLabel.setBackground(this.white);
		startLabel.setText("Auto Start:");
		startLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		this.autoStartButton = new Button(this.details, SWT.CHECK);
		// The checkbox spans the text and button columns, so the auto-start row lines up with the
		// add-server row above it.
		GridData autoStartButtonData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
		autoStartButtonData.horizontalIndent = 5;
		if ("macosx".equals(Platform.getOS())){
			autoStartButtonData.horizontalIndent = 3;
		}
		
		this.autoStartButton.setLayoutData(autoStartButtonData);
		this.autoStartButton.setBackground(this.white);
		this.autoStartButton.setForeground(this.darkGray);
		this.autoStartButton.setText("Auto-start this signing service at user logon");
		// Hidden and excluded together, so the collapsed panel takes no space; layoutParent flips
		// both when the Preferences link is clicked.
		this.details.setVisible(false);
		this.detailsGridData.exclude = true;
		
		// The initial tick comes from the saved properties file; a missing or unreadable file
		// shows it unticked.
		this.autoStartButton.setSelection(getAutoStartValue());
		this.autoStartButton.addSelectionListener(new AutoStartSelectionListener());
		
		// Run once so the empty field starts with the add button disabled and no error marker.
		validateServerURL();
	}

	private void validateServerURL() {
		URL url = null;
		try {
			if (this.serverURLText.getText().length() == 0) {
				this.serverURLError.hide();
				this.addServerButton.setEnabled(false);
				return;
			}
			url = new URL(this.serverURLText.getText());
			if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
				showErrorDecorator(this.serverURLError, "Protocol must be http or https");
				this.addServerButton.setEnabled(false);
				return;
			}
			else if (url.getHost() == null || url.getHost().length() == 0) {
				showErrorDecorator(this.serverURLError, "Must provide a host");
				this.addServerButton.setEnabled(false);
				return;
			}
			this.serverURLError.hide();
			this.addServerButton.setEnabled(true);
		}
		catch (Exception e) {
			showErrorDecorator(this.serverURLError, "The URL provided is invalid");
			this.addServerButton.setEnabled(false);
		}
	}

	/**
	 * A null message hides the decoration; any other message becomes its hover text and shows the
	 * platform's standard error icon.
	 */
	public void showErrorDecorator(ControlDecoration decorator, String message) {
		if (message != null) {
			decorator.setDescriptionText(message);
			decorator.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
			decorator.show();
		}
		else decorator.hide();
	}	

	/**
	 * Despite its name, this toggles the details panel. The work is posted with asyncExec so it
	 * runs after the current click finishes, and it returns early if the panel or its display is
	 * already disposed.
	 */
	public void layoutParent() {
		if (this.details.isDisposed()) return;
		final Display display = details.getDisplay();
		if (display.isDisposed()) return;
		
		display.asyncExec(new Runnable() {
			
			@Override
			public void run() {
				if (display.isDisposed()) return;
				
				// Visibility is read before it is flipped, so a panel that is visible now is about
				// to be hidden and the link text goes back to "Preferences".
				if (details.isVisible()) { /* Client is going to hide */
					showConfigurationLabel.setText("Preferences");
					detailsGridData.exclude = true;
				}
				else {
					showConfigurationLabel.setText("Hide");
					detailsGridData.exclude = false;
				}
				details.setVisible(!details.isVisible());
				
				// Layouts run from outer to inner containers so the shifted panel size spreads
				// down before the scroll area is resized to the height left over.
				body.layout(true, true);
				showConfigurationLabel.layout(true, true);
				addControlComp.layout(true, true);
				details.layout(true, true);
				refreshScrolledComp();
			}
		});		
	}

	/**
	 * Loads the existing properties, registers or unregisters a login item when the platform
	 * services support auto-start, then writes the flag back to the same file. Loading requires
	 * the file to exist; any exception along the way ends the method with a logged warning.
	 */
	public void setAutoStart(boolean enabled) {
		try {
			String name = "";
			File configFile = getAutoStartConfiguration();
			Properties props = loadAutoStartProperties(configFile);
	        IPlatformServices platform = PlatformServices.getInstance();
	        
	        if (platform instanceof IAutoStartPlatformServices) {
            	try {
		        	if (enabled) {
			        	((IAutoStartPlatformServices) platform).addLoginItem(name, props.getProperty("com.privavik.deliverycenter.autostart.path"));
		            }
		            else {
			        	((IAutoStartPlatformServices) platform).removeLoginItem(name, props.getProperty("com.privavik.deliverycenter.autostart.path"));		            	
		            }
            	}
            	catch (UnsatisfiedLinkError ex) {
            		// A native linkage failure only logs here; execution continues and the flag
            		// below is still written.
            		Logger.getLogger(getClass().getName()).log(Level.WARNING, "Only 32 bit is supported for auto start");
            	}
	        }
	        
	        // Opening the stream truncates the file, so the keys loaded earlier, including the
	        // auto-start path, survive only because store writes the whole loaded property set
	        // back.
	        FileOutputStream fos = new FileOutputStream(getAutoStartConfiguration());
	        try { 
	        	props.put("com.privavik.deliverycenter.autostart", enabled ? "true" : "false");
	        	props.store(fos, "Acme, SDC");
	        }
	        finally {
	        	fos.close();
	        }
		}
		catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not change autostart value", ex);
		}
	}

	/**
	 * Returns true only when the file exists and the flag is exactly "true"; "TRUE", a missing
	 * key, or a read failure all give false.
	 */
	public boolean getAutoStartValue() {
		boolean ret = false;
		try {
			File configFile = getAutoStartConfiguration();
			if (configFile.exists()) {
				Properties props = loadAutoStartProperties(configFile);
				ret = "true".equals(props.getProperty("com.privavik.deliverycenter.autostart"));
			}
		}
		catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not read autostart value", ex);
		}
		return ret;
	}

	/**
	 * The stream is closed in the finally block even when loading fails; I/O errors go to the
	 * callers, which catch and log them.
	 */
	private Properties loadAutoStartProperties(File configFile)
			throws FileNotFoundException, IOException {
		InputStream fis = new FileInputStream(configFile);
		Properties props = new Properties();
		try { 
			props.load(fis);
		}
		finally {
			fis.close();
		}
		return props;
	}

	/**
	 * The path is built from the file part of the install location URL, so the file sits beside
	 * the installation rather than in the user's home.
	 */
	private File getAutoStartConfiguration() {
		// The file lives under the install location, at
		// configuration/com.privavik.deliverycenter.autostart/autostart.
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		File configDir = new File(install, "configuration/com.privavik.deliverycenter.autostart");
		return new File(configDir, "autostart");
	}

	/**
	 * Centres on the primary monitor's client area only on the first call, then opens and raises
	 * the window on every call. For example, with a 1920x1040 client area at the origin and the
	 * 540x400 shell, the location becomes (690, 320).
	 */
	public void focusOnShell() {
		if (this.firstShow){
			this.firstShow = false;
			
			Rectangle bounds = this.shell.getBounds();
			Rectangle display = this.shell.getDisplay().getPrimaryMonitor().getClientArea();
			
			this.shell.setLocation(display.x + (display.width - bounds.width) / 2, display.y + (display.height - bounds.height) / 2);
		}
		
		this.shell.open();
		this.shell.forceActive();
	}

	/**
	 * Clicking the tray icon reopens the hidden window through focusOnShell; the stored tray item
	 * is also disposed by the Exit confirmation.
	 */
	public void hookToTray(TrayItem trayItem) {
		this.trayItem = trayItem;
		this.trayItem.addSelectionListener(new TraySelectionListener());
	}

	/**
	 * When the model forbids connection changes, the add-server label, field and button are hidden
	 * and excluded from layout, and the auto-start row moves up to take their place.
	 */
	public void hookToConnections(WorkserviceConnections connections) {
		this.connections = connections;
		if (!this.connections.allowConnectionChanges()) {
			this.serverURLHeader.setVisible(false);
			((GridData) this.serverURLHeader.getLayoutData()).exclude = true;
			
			this.serverURLText.setVisible(false);
			((GridData) this.serverURLText.getLayoutData()).exclude = true;
			
			this.addServerButton.setVisible(false);
			((GridData) this.addServerButton.getLayoutData()).exclude = true;
		}
	}

	/**
	 * Renders one connection as a grid row. Row one holds the icon (spanning two rows), "Server:",
	 * the server text, "Completed:", its count and, if allowed, the remove button (also spanning
	 * two rows). Row two holds "Status:", the status text, "Failed:" and its count.
	 */
	public void addConnection(AbstractWorkserviceConnection conn) {
		// The first row replaces the intro text; later calls find firstLabel null and skip this.
		if (this.firstLabel != null) {
			//remove the first-label message
			this.firstLabel.dispose();
			this.firstLabel = null;
			this.firstDivider.dispose();
			this.firstDivider = null;
		}
		
		Composite container = new Composite(this.connectionsComp, SWT.NONE);
		container.setBackground(this.white);
		GridData dataPanel = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataPanel.widthHint = 450;
		container.setLayoutData(dataPanel);
		GridLayout contendData = new GridLayout(5, false);
		// One extra column is added for the remove button, giving six columns when changes are
		// allowed.
		if (this.connections.allowConnectionChanges()) contendData.numColumns++;
		contendData.verticalSpacing = 4;
		contendData.horizontalSpacing = 5;
		contendData.marginLeft = 5;
		contendData.marginRight = 5;
		contendData.marginHeight = 0;
		contendData.marginWidth = 0;
		container.setLayout(contendData);
		
		//add divider
		Label divider = addDivider(container);
		GridData dataDivider = new GridData(SWT.FILL, SWT.TOP, false, false, 6, 1);
		dataDivider.heightHint = 8;
		divider.setLayoutData(dataDivider);
		
		//add image centered vertically - spans 2 rows (server and status)
		Label image = new Label(container, SWT.NONE);
		GridData imageGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
		image.setLayoutData(imageGridData);
		image.setImage(this.imgConnecting);
		image.setBackground(this.white);
		
		//server header
		Label serverHeaderLabel = new Label(container, SWT.NONE);
		serverHeaderLabel.setForeground(this.lightGray);
		serverHeaderLabel.setBackground(this.white);
		serverHeaderLabel.setText("Server:");
		
		Label serverLabel = new Label(container, SWT.WRAP);
		serverLabel.setBackground(this.white);
		serverLabel.setForeground(this.black);
		String serverURL = conn.getServerAsText();
		// Text longer than 33 characters is cut to its first 30 plus "...", with the full text
		// kept as a tooltip; a 40-character address therefore shows as 33 characters.
		if (serverURL.length() > 33) {
			serverLabel.setToolTipText(serverURL);
			serverURL = serverURL.substring(0, 30) + "...";
		}
		serverLabel.setText(serverURL);
		serverLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		//completed header
		Label completedHeaderLabel = new Label(container, SWT.WRAP);
		completedHeaderLabel.setForeground(this.lightGray);
		completedHeaderLabel.setBackground(this.white);
		completedHeaderLabel.setText("Completed:");
		
		//completed count
		Label completedCountLabel = new Label(container, SWT.NONE);
		completedCountLabel.setBackground(this.white);
		completedCountLabel.setForeground(this.darkGray);
		completedCountLabel.setText("00000");
		GridData completedLayoutGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The width of "00000" is measured and used as a fixed width for both count labels, so
		// counts up to five digits do not shift the columns as they grow. The measurement happens
		// before the large font is applied, so it uses the label's default font.
		int adjustHeight = completedCountLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (adjustHeight > 0) completedLayoutGridData.widthHint = adjustHeight;
		completedCountLabel.setText("0");
		completedCountLabel.setLayoutData(completedLayoutGridData);
		completedCountLabel.setFont(this.bigFont);
		
		//remove button
		Button remove = null;
		
		if (this.connections.allowConnectionChanges()) {
			remove = new Button(container, SWT.PUSH);
			remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
			remove.setImage(Activator.getInstance().getImage("remove16.png"));
			remove.setBackground(this.white);
		}
		
		//status header
		Label statusHeaderLabel = new Label(container, SWT.NONE);
		statusHeaderLabel.setForeground(this.lightGray);
		statusHeaderLabel.setBackground(this.white);
		statusHeaderLabel.setText("Status:");
		
		Label statusLabel = new Label(container, SWT.WRAP);
		statusLabel.setBackground(this.white);
		statusLabel.setForeground(this.darkGray);
		statusLabel.setText("Not available");
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusLabel.setData(conn);
		
		//failed header
		Label failedHeaderLabel = new Label(container, SWT.WRAP);
		failedHeaderLabel.setForeground(this.lightGray);
		failedHeaderLabel.setBackground(this.white);
		failedHeaderLabel.setText("Failed:");
		
		//failed count
		Label failedCountLabel = new Label(container, SWT.NONE);
		failedCountLabel.setBackground(this.white);
		failedCountLabel.setForeground(this.darkGray);
		failedCountLabel.setText("0");
		failedCountLabel.setFont(this.bigFont);
		
		GridData failedCountGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		if (adjustHeight > 0) failedCountGridData.widthHint = adjustHeight;
		failedCountLabel.setLayoutData(failedCountGridData);
		
		//now add listeners and setup interactions
		if (remove != null) {
			// The listener is attached only when the button was created, that is, when connection
			// changes are allowed.
			remove.addSelectionListener(new RemoveListener(conn, container));
		}
		
		// This runnable is what RefreshJob runs for the row on every tick; it keeps references to
		// the row's labels, not to the container.
		conn.setUIHandler(new UpdateConnectionStatus(conn, completedCountLabel, image, statusLabel, failedCountLabel));
		
		this.uiConnections.put(conn, container);
		this.renderedConnections.add(conn);
		
		// The content is relaid and packed first so the new row has its real size before
		// refreshScrolledComp recomputes the scroller area.
		Composite currentContent = (Composite) this.scrolledComp.getContent();
		currentContent.layout(true, true);
		currentContent.pack(true);
		
		refreshScrolledComp();
	}
	
	/**
	 * Lays out the scroller now, then after pending events sizes it to the body minus the
	 * add-controls height and fixed margins. For example, a 540x330 body with 40-pixel-high
	 * controls gives a 530x260 scroller.
	 */
	private void refreshScrolledComp() {
		this.scrolledComp.layout(true, true);
		
		final Display display = this.connectionsComp.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (display != null && !display.isDisposed()) {
						Point size = body.getSize();
						Point ss = addControlComp.getSize();
						
						scrolledComp.setSize(new Point(size.x - 10, size.y - 30 - ss.y)); //need to adjust for more height-wise		
						
						scrolledComp.layout(true, true);
						
						body.layout(true, true);
					}
				}
			});
		}
	}

	/**
	 * May be called from any thread: the row is looked up under the map lock and the actual
	 * removal is posted to the UI thread. It returns quietly when the connection has no row, the
	 * row is already disposed, or the display is gone.
	 */
	public void removeConnection(final AbstractWorkserviceConnection conn) {
		synchronized (this.uiConnections) {
			final Composite composite = this.uiConnections.get(conn);
			
			if (composite == null || composite.isDisposed()) return;
			
			final Display display = composite.getDisplay();
			
			if (display == null || display.isDisposed()) return;
			
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// The same lock is taken again on the UI thread, so the teardown and the map
					// removal happen together, relative to other synchronized access to the map.
					synchronized (uiConnections) {
						removeConnectionUI(conn, composite);
						uiConnections.remove(conn);
					}
				}
			});
		}
	}

	/**
	 * Creates the intro divider and label only when none exists. Once the scroll area exists, the
	 * label is moved above the scroll container and the divider above the label, so they appear
	 * between the controls and the list instead of after it.
	 */
	private void setupFirstTimeLabel() {
		if (this.firstLabel == null || this.firstLabel.isDisposed()) {
			//add divider to graphically separate these two
			this.firstDivider = addDivider(this.body);
			
			this.firstLabel = new Label(this.body, SWT.WRAP);
			this.firstLabel.setText("To begin using the SDC workservice to provide installer signing and other services to the SDC servers in your organization, you must add one or more server URLs here.\n\nThe server URL will follow the format\nhttp://server:port or https://server/path");
			this.firstLabel.setBackground(this.white);
			this.firstLabel.setForeground(this.lightGray);
			GridData firstLabelGridData = new GridData(SWT.FILL, SWT.TOP, false, false);
			firstLabelGridData.widthHint = 450;
			this.firstLabel.setLayoutData(firstLabelGridData);
			
			if (this.scrolledComp != null && this.scrolledComp.getParent() != null) {
				this.firstLabel.moveAbove(this.scrolledComp.getParent());
				this.firstDivider.moveAbove(this.firstLabel);
			}
		}
	}

	/**
	 * Asks for confirmation, then hides and disposes the tray icon, disposes the shell and ends
	 * the JVM with status 0. The OS name in the message is "Windows" only for win32; any other OS
	 * is named "Mac OS X".
	 */
	public class ConfirmExitListener extends SelectionAdapter implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String osName = "win32".equals(Platform.getOS()) ? "Windows" : "Mac OS X";
			if (MessageDialog.openConfirm(shell, "Confirm Exit", "Are you sure you want to exit the signing service at this time?\n\nExiting the service may stop installers being available for " + osName + " depending on system configuration.")) {
				trayItem.setVisible(false);
				trayItem.dispose();
				shell.dispose();
				System.exit(0);
			}
		}
	}
	
	/**
	 * A daemon thread, so it never keeps the JVM alive by itself; each half second it runs
	 * UpdateStatus synchronously on the UI thread. Any exception is printed and the loop carries
	 * on.
	 */
	public class RefreshJob extends Thread {
		public RefreshJob() {
			super("refresh-status");
			this.setDaemon(true);
		}
		
		public void run() {
			while (true) {
				try {
					Thread.sleep(500);
					if (!shell.isDisposed()) {
						shell.getDisplay().syncExec(new UpdateStatus());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Runs on the UI thread and calls each rendered connection's UI handler in row order.
		 */
		private final class UpdateStatus implements Runnable {
			@Override
			public void run() {
				for (Iterator<AbstractWorkserviceConnection> connector = renderedConnections.iterator(); connector.hasNext();) {
					AbstractWorkserviceConnection conn = connector.next();
					conn.getUIHandler().run();
				}
			}
		}
	}
	
	/**
	 * Refreshes one row from its connection: picks the icon for the current status, then updates
	 * the status, completed and failed labels only when their values change.
	 */
	private final class UpdateConnectionStatus implements Runnable {
		private final AbstractWorkserviceConnection conn;
		private final Label successCount;
		private final Label image;
		private final Label status;
		private final Label failCount;

		private UpdateConnectionStatus(AbstractWorkserviceConnection conn,
				Label successCount, Label image, Label status, Label failCount) {
			this.conn = conn;
			this.successCount = successCount;
			this.image = image;
			this.status = status;
			this.failCount = failCount;
			
		}

		@Override
		public void run() {
			// Starts at the connecting icon, so any status value not listed below keeps that icon.
			Image srcImage = imgConnecting;
			
			switch (this.conn.getStatusEnum()) {
				case CONNECTING:
					srcImage = imgConnecting;
					break;
				case WAITING:
					srcImage = imgWaiting;
					break;
				case DOWNLOADING:
					srcImage = imgDownloading;
					break;
				case WORKING:
					srcImage = imgSigning;
					break;
				case UPLOADING:
					srcImage = imgUploading;
					break;
				case ERROR:
					srcImage = imgError;
					break;
			}

			if (!image.isDisposed()) {
				// Compared by reference against the cached images, so setImage runs only when the
				// status actually changes.
				if (image.getImage() != srcImage) image.setImage(srcImage);
			}
			
			updateIfNeeded(this.status, this.conn.getStatusMessage());
			updateIfNeeded(this.successCount, String.valueOf(this.conn.getSuccessCount()));
			updateIfNeeded(this.failCount, String.valueOf(this.conn.getFailCount()));
		}

		/**
		 * Skips disposed labels and values already shown. The tooltip holds the last full value,
		 * so a truncated label is not rewritten on every tick. Only text before the later of the
		 * first "\n" and first "\r" is shown, trimmed: "Done\r\nOK" becomes "Done". A break at
		 * index 0 is ignored, and over 33 characters the text is cut to 30 plus "...".
		 */
		private void updateIfNeeded(Label label, String newStatus) {
			if (label.isDisposed()) return;
			
			if (!label.getText().equals(newStatus) && !newStatus.equals(label.getToolTipText())) {
				String displayStatus = newStatus;
				int loc = newStatus.indexOf('\n');
				int right = newStatus.indexOf('\r');
				if (loc > 0 || right > 0) {
					displayStatus = newStatus.substring(0, Math.max(loc, right)).trim();
				}
				if (displayStatus.length() > 33) {
					displayStatus = displayStatus.substring(0, 30) + "...";
				}
				label.setText(displayStatus);
				label.setToolTipText(newStatus);
			}
		}
	}

	/**
	 * Runs on the UI thread after a confirm dialog, so it calls removeConnectionUI directly
	 * instead of going through removeConnection.
	 */
	private final class RemoveListener extends SelectionAdapter {
		private final AbstractWorkserviceConnection conn;
		private final Composite composite;

		private RemoveListener(AbstractWorkserviceConnection conn, Composite container) {
			this.conn = conn;
			this.composite = container;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (!MessageDialog.openConfirm(shell, "Confirm Removal", "Are you sure you want to remove this server from being registered?")) return;
			
			removeConnectionUI(this.conn, this.composite);
		}
	}

	private final class ToggleDetailsSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Each click on the Preferences or Hide link flips the details panel.
			layoutParent();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
	}

	private final class AddServerSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			URL newURL = null;
			try {
				//test to check the URL first and add it if it works
				newURL = new URL(serverURLText.getText());
				if (newURL.getPort() == -1) {
					int port = "http".equalsIgnoreCase(newURL.getProtocol()) ? 80 : 443;
					newURL = new URL(newURL.getProtocol(), newURL.getHost(), port, newURL.getFile());
				}
				InetAddress.getByName(newURL.getHost());
			}
			catch (Exception ex) {
				MessageDialog.openError(shell, "Invalid URL", "The specified URL is invalid. Only http and https URLs are accepted and the given URL must actively point to your SDC Hub.");
				DeliveryLog.io().log(Level.WARNING, "The url " + serverURLText.getText()+ " is unknown or invalid", ex);
				return;
			}
			
			connections.addConnectionTo(newURL, null);
		}
	}

	/**
	 * Opens or raises the window whenever the tray icon is selected.
	 */
	public class TraySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			focusOnShell();
		}
	}	
	
	/**
	 * Vetoes the close and only hides the shell; the process keeps running, and the Exit link is
	 * the way to stop it.
	 */
	public class WindowShellListener extends ShellAdapter {
		@Override
		public void shellClosed(ShellEvent e) {
			e.doit = false;
			shell.setVisible(false);
		}
	}
	
	/**
	 * Validation runs on every keystroke, so the add button and error marker always match the
	 * current text.
	 */
	private final class AddURLModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			validateServerURL();
		}
	}

	/**
	 * Each toggle writes the new state straight to the auto-start file and updates the login item.
	 */
	private final class AutoStartSelectionListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}

		@Override
		public void widgetSelected(SelectionEvent e) {
			setAutoStart(autoStartButton.getSelection());			
		}
	}
}
