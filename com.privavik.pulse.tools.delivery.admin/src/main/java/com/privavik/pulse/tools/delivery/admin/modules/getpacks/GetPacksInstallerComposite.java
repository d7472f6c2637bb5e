package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse2.client.common.PulseBuild;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

/**
 * Composite used to show the installer image along with the installer button and the installer description.
 * It also has the actions to do when clicking in the installer button. Depending on the installer minimum sdc version requirement the
 * install button will link the user to download the latest SDC Delivery Hub and the message will be shown in gray.  
 */
class GetPacksInstallerComposite extends TransComposite
{
	SoftwarePackInstaller						installer;
	private ImageSize							size;
	Shell										parent;
	private Button								installButton;
	private IShellBrandingContext				branding;
	private PageToolkit							toolkit;
	private IScopedContextProvider				provider;
	private Version clientVersion;
	private Color grayColor;

	public GetPacksInstallerComposite(IShellBrandingContext branding, PageToolkit toolkit, String name, Composite parent, SoftwarePackInstaller installer,
			IScopedContextProvider provider, ImageSize size)
	{
		super(name,  branding, parent);
		//Save receive parameters
		this.branding = branding;
		this.toolkit = toolkit;
		this.installer = installer;
		this.provider = provider;
		this.size = size;
		
		
		this.parent = getShell();
		// Version of this admin plug-in, compared below with the pack's minimum SDC build.
		this.clientVersion=new Version(PulseBuild.getVersion( new String[]{"com.privavik.pulse.tools.delivery.admin"} ).toString());
		// The display owns system colors, so this one needs no dispose.
		this.grayColor = parent.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY);
		setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false));
		// Three columns: the image and the button each span two rows, and the title sits above the
		// description in the middle column.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing=2;

		this.setLayout(gridLayout);

		createContents();
	}
	
	private void createContents()
	{
		// Reference to the label to set up the image.
		TransLabel imageLabel = new TransLabel(branding,this);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2);
		layoutData.heightHint=size.getY();
		layoutData.widthHint=size.getX();
		imageLabel.setLayoutData(layoutData);

		final Image installerImage = GetPacksController.getInstance().getImage(installer.getBranding().getImageURL(), size, getDisplay() , null, new NullProgressMonitor()  /*progress*/);
		imageLabel.setImage(installerImage);
		
		// Reference to the label to et up the title.
		TransLabel titleLabel = new TransLabel(branding, this);
		GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData2.horizontalIndent=5;
		titleLabel.setLayoutData(layoutData2);
		titleLabel.setText(installer.getBranding().getTitle()+" "+installer.getBranding().getVersion());
		titleLabel.setFont( toolkit.createManagedFont( titleLabel, SWT.NORMAL, 1) );

		// Setting up the button to install the installer
		installButton = new Button(this, SWT.PUSH);
		GridData layoutData3 = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2);
		layoutData3.widthHint = 100;
		layoutData3.horizontalIndent=10;
		installButton.setLayoutData(layoutData3);
		boolean enabled=false;
		String text="";
		boolean available=false, installed=false, installing=false;
		// True when the client is at least the minimum. For example, client 3.2.0 against minimum
		// 3.1.0 gives true.
		available=clientVersion.compareTo(installer.getMinimumSDC())>=0;
		installed=GetPacksController.getInstance().isPackInstalled(installer.getPackId(), installer.getPackVersion());
		installing=GetPacksController.getInstance().isInstalling(installer);
		if(available)//SDC available
		{
			// The listener is added even when the pack is installed. The disabled button keeps it
			// from firing.
			installButton.addSelectionListener(new InstallPackSelectionListener());

			if(installed)
				text="Installed";
			else if(installing)
				text="Installing";
			else
				text="Install";
		}else //SDC not available
		{
			text="Update SDC";
			installButton.addSelectionListener(new InstallUpdateDeliveryHubListener());
			titleLabel.setForeground(grayColor );
		}

		installButton.setText(text);
		// Install is enabled only when the pack is neither installed nor installing. Update SDC is
		// always enabled.
		enabled=available?(!installed && !installing):true;
		installButton.setEnabled(enabled);

		TransLabel decriptionLabel = new TransLabel(branding, this);
		GridData layoutData4 = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData4.horizontalIndent=5;
		decriptionLabel.setLayoutData(layoutData4);
		// Packs that are not available show the required minimum build instead of their
		// description.
		decriptionLabel.setText(available?installer.getBranding().getDescription():MessageFormat.format( "This pack requires a newer version of the SDC Delivery Hub (build {0} or later)", installer.getMinimumSDC().toString() ));
		if(!available)
			decriptionLabel.setForeground( grayColor );
	}
	

	public SoftwarePackInstaller getInstaller()
	{
		return this.installer;
	}

	
	/**
	 * Sets the button state and the text.
	 * @param text the button text.
	 * @param enabled the button enabled status. 
	 */
	public void setButtonState( String text, boolean enabled )
	{
		installButton.setText(text);
		installButton.setEnabled(enabled);
	}
	
	/**
	 * Selection adapter that queues the installer for installation.
	 */
	private class InstallPackSelectionListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent e)
		{			
			// The controller queues the pack and decides when its install job runs.
			GetPacksController.getInstance().addToInstall(installer, provider);
		}
	}

	/**
	 * Selection adapter when the action appears to install the latest SDC Delivery Hub. 
	 */
	private class InstallUpdateDeliveryHubListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent e)
		{			
			try {
				BrowserServices.openURL(URIUtil.fromString("https://www.vendor.example/sdc/download.php").toURL());
			} catch (Exception ex) {
				DeliveryLog.io().log(Level.SEVERE, "Can not open vendor.example on browser", ex);
			}
		}
	}
}
