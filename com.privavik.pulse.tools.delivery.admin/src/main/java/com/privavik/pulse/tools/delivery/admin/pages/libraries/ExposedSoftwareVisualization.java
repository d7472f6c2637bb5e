/*
 * Renders a table of exposed-software entries for the admin dashboard. Each row shows a title and
 * a subtitle but no image. A row can be an ExposedIU or an ExposedSoftware. An ExposedIU gets its
 * title from ThirdPartyLibrarySoftwareUtil and its subtitle from its installable unit id. An
 * ExposedSoftware shows its name and the highest version among its installable roots. Any other
 * model object gets empty strings, and the title font is built lazily once and shared by every
 * row.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TitledItemRowRenderer;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.SortedSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;

public class ExposedSoftwareVisualization extends TitledItemTransTableVisualization<ModelObject>
{
	/**
	 * Kept so getTitleFont can reach the dashboard toolkit.
	 */
	private final IAdminDashboard dashboard;
	/**
	 * Stays null until the first getTitleFont call, then holds one font reused for every row.
	 */
	private Font titleFont;

	public ExposedSoftwareVisualization( IAdminDashboard dashboard )
	{
		super( "exposedsoftware", dashboard.getBranding(), -1 );

		this.dashboard = dashboard;
	}

	protected ITransTableRenderer getRenderer()
	{
		// The cast holds only while the superclass returns a TitledItemRowRenderer; any other
		// renderer type throws ClassCastException here.
		TitledItemRowRenderer renderer = (TitledItemRowRenderer) super.getRenderer();

		renderer.setExtraRowSpacing( 4 );
		
		return renderer;
	}

	protected String getTitle( ModelObject modelObject )
	{
		if( modelObject instanceof ExposedIU )
		{
			return ThirdPartyLibrarySoftwareUtil.getTitle( (ExposedIU) modelObject, AdminConsoleRoot.getRoot() );
		}

		if( modelObject instanceof ExposedSoftware )
		{
			return ( (ExposedSoftware) modelObject ).getName();
		}

		return "";
	}

	protected String getSubtitle( ModelObject modelObject )
	{
		if( modelObject instanceof ExposedIU )
		{
			String exposedIUName = ( (ExposedIU) modelObject ).getInstallableUnitId();
			
			// Cuts the suffix and everything after it, so "org.example.feature.group" becomes
			// "org.example". Testing index > 0 rather than >= 0 leaves an id that starts with the
			// suffix untouched, so the subtitle never becomes empty this way.
			int index = exposedIUName.indexOf( ".feature.group" );
			if( index > 0 )
			{
				exposedIUName = exposedIUName.substring( 0, index );
			}

			return exposedIUName;
		}

		if( modelObject instanceof ExposedSoftware )
		{
			ExposedSoftware exposed = (ExposedSoftware) modelObject;
			
			// Keeps the highest root version. It stays null when roots is null or empty, which
			// gives "Version: unknown". For roots at 1.2.0 and 1.10.0 the result is 1.10.0,
			// because OSGi Version compares each segment numerically.
			Version version = null;
			SortedSet<InstallableRoot> roots = exposed.getInstallableRoots();
			if( roots != null )
			{
				for( InstallableRoot root : roots )
				{
					Version rootVersion = root.getVersion();
					if( ( version == null ) || ( version.compareTo( rootVersion ) < 0 ) )
					{
						version = rootVersion;
					}
				}
			}
			
			
			return "Version: " + ( version == null ? "unknown" : version.toString() );
		}

		return "";
	}

	protected Image getImage( ModelObject modelObject )
	{
		return null;
	}

	protected Image getRightAlignedImage( ModelObject modelObject )
	{
		return null;
	}

	@Override
	protected Font getTitleFont( ModelObject modelObject )
	{
		// Relies on the superclass viewer already existing, so titles must not be asked for before
		// the viewer is created.
		if( titleFont == null )
		{
			titleFont = dashboard.getToolkit().createManagedFont( viewer.getTable(), SWT.NORMAL, 1 );
		}

		return titleFont;
	}
}
