/*
 * Base graphical installer container that owns the single SWT shell: prepareContainer builds and
 * sizes the branded window, and subclasses supply its contents through createContainerContents.
 * Work goes to Eclipse jobs: plain runnables and processors through DashBackgroundJob, and whole
 * sequences for a contents home through DashContentsHomeSequenceJob. Those jobs report through
 * whichever progress provider was registered. Named sequences live in one alias map. Most
 * installer-container lifecycle calls here only log or return fixed values, and the container
 * counts as finished once its shell is disposed.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.common.widgets.NullTransProgressMonitor;
import com.privavik.pulse.client.trans.ui.ITransAlertsProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.OSServices;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

@ConfigurationConsumer( { ShellCloseKeys.class, ShellBrandingKeys.class,
		DashKeys.class } )
@ContextConsumer( { IShellBrandingContext.class,
		IInstallerInstanceContext.class, IStepsContext.class,
		IConfigurationContext.class, IInstallerInstanceContext.class,
		IUndoInstallContext.class, IImagesContext.class } )
public abstract class DashContainer implements IDashContainer {

	protected Shell shell;
	protected IScopedContextProvider contextProvider;
	protected IShellBrandingContext branding;

	protected Display containerDisplay;
	protected DashBackgroundCanvas backgroundCanvas;

	protected PageToolkit toolkit;
	protected Rectangle minimumSize;
	protected ITransProgressProvider progressProvider;
	protected ITransAlertsProvider alertsProvider;
	// Maps an alias to a sequence ID; a later set for the same alias replaces the earlier one, and
	// an unknown alias reads as null.
	protected Map<String, String> namedSequences = new HashMap<String, String>();

	public void cleanup() {
		InstallLog.sequence().log( Level.INFO, "Launchpad CLEAN UP" );
	}

	public void cleanupProcessors() {
		InstallLog.sequence().log( Level.INFO, "Launchpad CLEAN UP PROCESSORS" );
	}

	public String getMode() {
		return "graphical";
	}

	public Module getModule() {
		return null;
	}

	public File getUnattendedResponseFile() {
		return null;
	}

	// Valid only after prepareContainer has created the shell; this turns true once shutdown's
	// queued disposal has run.
	public boolean hasFinished() {
		return shell.isDisposed();
	}

	public boolean isUnattended() {
		return false;
	}

	public void notifyExpiredInstaller() {
	}

	// Must run on the thread that is to own the default Display, and before any method that uses
	// the shell.
	public void prepareContainer( final IScopedContextProvider context ) {
		this.contextProvider = context;
		this.toolkit = new PageToolkit( contextProvider );

		this.branding = contextProvider
				.getContext( IShellBrandingContext.class );

		// The oneinstall.appname system property, when set, overrides the branding title as the
		// application name. It is set before Display.getDefault so that it applies to the display
		// created there.
		Display.setAppName( System.getProperty( "oneinstall.appname", branding
				.getInstallerTitle() ) ); //$NON-NLS-1$
		this.containerDisplay = Display.getDefault();

		this.shell = new Shell( containerDisplay, SWT.CLOSE | SWT.TITLE
				| SWT.MIN | SWT.MAX | SWT.RESIZE );
		shell.setLayout( new StackLayout() );

		// Window defaults are set as well, so JFace windows opened later pick up the same icons.
		Window.setDefaultImage( branding.getWindowIcon128() );
		Image[] shellIcons = new Image[] { branding.getWindowIcon128(),
				branding.getWindowIcon64(), branding.getWindowIcon32(),
				branding.getWindowIcon16() };
		Window.setDefaultImages( shellIcons );
		shell.setImages( shellIcons );
		adjustShellFont();

		TransCompatibility.setBrandingParenting( shell, branding );

		IImagesContext images = contextProvider
				.getContext( IImagesContext.class );

		this.backgroundCanvas = new DashBackgroundCanvas( images, branding,
				shell );

		// ShellLayout replaces the StackLayout before contents are created, so the background
		// canvas fills the client area.
		shell.setLayout( new ShellLayout() );
		createContainerContents( backgroundCanvas );

		// Packing asks ShellLayout for its size, which is the branding background size, so the
		// shell opens at that size; the resulting bounds then become the minimum size.
		shell.pack();
		Rectangle shellBounds = shell.getBounds();
		positionShell( shell, shellBounds );
		shell.setText( branding.getInstallerTitle() );
		minimumSize = shellBounds;
		shell.setMinimumSize( minimumSize.width, minimumSize.height );

	}

	// Example: a 1920x1080 primary monitor at 0,0 and an 800x600 shell give location 560,240; the
	// monitor origin is added for a monitor that does not start at 0,0.
	protected void positionShell( Shell shell, Rectangle shellBounds ) {
		// centre the window on the primary monitor
		Rectangle monitorBounds = Display.getCurrent().getPrimaryMonitor()
				.getBounds();
		int x = ( monitorBounds.width - shellBounds.width ) / 2;
		int y = ( monitorBounds.height - shellBounds.height ) / 2;
		shell.setLocation( monitorBounds.x + x, monitorBounds.y + y );
	}

	protected abstract void createContainerContents( Composite container );

	public void setModule( Module module ) {
		InstallLog.sequence().log( Level.INFO,
				"Launchpad SET MODULE " + module.getClass().getName() ); //$NON-NLS-1$
	}

	public void setUnattended( boolean unattended, File unattendedResponseFile ) {
	}

	public IContainer startBranch() {
		InstallLog.sequence().log( Level.INFO, "Launchpad START BRANCH" );
		return null;
	}

	public void updateSteps() {
	}

	// getSafeFont disposes this GC, so it is not disposed here.
	private void adjustShellFont() {
		GC gc = new GC( shell );
		gc.setFont( shell.getFont() );
		Font newFont = getSafeFont( gc );
		shell.setFont( newFont );
	}

	// Shrinks the GC's current font one point at a time until a fixed sample string measures at
	// most 175 by 16 pixels, stopping at height 4. It returns either the unchanged original font
	// or a new font the caller owns, and it disposes the passed GC before returning.
	public Font getSafeFont( GC gc ) {
		boolean adjustFont = true;
		boolean disposeAllowed;
		// Advanced graphics are enabled everywhere except Windows releases before Vista; an
		// SWTException from enabling them is ignored and measuring continues.
		if ( !"win32".equals( Platform.getOS() ) ) { //$NON-NLS-1$
			disposeAllowed = true;
		} else {
			disposeAllowed = OSServices.isWindowsVistaOrLater();
		}
		try {
			if ( disposeAllowed ) {
				gc.setAdvanced( true );
			}
		} catch ( SWTException e ) {
			// ignore
		}
		// True once this method has made its own font; only such fonts are disposed when replaced,
		// never the GC's original.
		boolean firstFont = false;
		Font currentFont = gc.getFont();
		FontData[] fd = currentFont.getFontData();
		int fontHeight = fd[0].getHeight();

		// shrink the font until the sample text fits
		do {
			Point exportFontMetrics = gc
					.stringExtent( "Regular text string on windows." ); //$NON-NLS-1$
			if ( exportFontMetrics.x <= 175 && exportFontMetrics.y <= 16 ) {
				adjustFont = false;
			} else {
				if ( firstFont ) {
					currentFont.dispose();
				}
				firstFont = true;
				fontHeight--;
				currentFont = new Font( shell.getDisplay(), fd[0].getName(),
						fontHeight, fd[0].getStyle() );
				gc.setFont( currentFont );
			}
		} while ( adjustFont && fontHeight > 4 );

		gc.dispose();
		return currentFont;
	}

	private final class ProcessorRunnableWithProgress implements
			IRunnableWithProgress {
		private final Processor processor;

		private ProcessorRunnableWithProgress( Processor processor ) {
			this.processor = processor;
		}

		public void run( IProgressMonitor monitor )
				throws InvocationTargetException, InterruptedException {
			processor.run( monitor );
		}
	}

	// Sizes the shell to the branding background and stretches the background canvas over its
	// whole client area.
	private final class ShellLayout extends Layout {

		protected Point computeSize( final Composite composite, final int wHint,
				final int hHint, final boolean flushCache ) {
			Rectangle bgSize = branding.getBackgroundBounds();
			return new Point( bgSize.width, bgSize.height );
		}

		protected void layout( final Composite composite,
				final boolean flushCache ) {
			Rectangle bounds = composite.getClientArea();
			backgroundCanvas.setBounds( new Rectangle( bounds.x, bounds.y,
					bounds.width, bounds.height ) );
		}

	}

	public Shell getShell() {
		return shell;
	}

	public void runInBackground( IRunnableWithProgress processor ) {
		Job job = new DashBackgroundJob( processor, this );
		// DashBackgroundJob already marks itself as a system job; this call leaves that unchanged.
		job.setSystem( true );
		job.schedule();
	}

	// Falls back to a no-op monitor with a warning when called before registerProgressProvider, so
	// callers never get null from here.
	public ITransProgressMonitor newProgressMonitor() {
		if ( progressProvider != null ) {
			return progressProvider.newProgressMonitor();
		}
		InstallLog
				.sequence()
				.log(
						Level.WARNING,
						"Use of progress reporting being performed before progress provider has been registered" );
		return new NullTransProgressMonitor();
	}

	public void registerProgressProvider( ITransProgressProvider provider ) {
		this.progressProvider = provider;
	}

	public void registerAlertsProvider( ITransAlertsProvider provider ) {
		this.alertsProvider = provider;
	}

	// Queues the runnable on the default Display's UI thread and returns without waiting.
	public void runInContainer( Runnable runnable ) {
		Display.getDefault().asyncExec( runnable );
	}

	// Wraps the processor so that it runs through the same background job path as other runnables.
	public void runInBackground( Processor processor ) {
		runInBackground( new ProcessorRunnableWithProgress( processor ) );
	}

	// The alias argument is passed on as given; it becomes the job name and the ID of the isolated
	// child sequence.
	public void runSequenceForHome( IDashContentsHome home,
			String sequenceIDAlias ) {
		new DashContentsHomeSequenceJob( this, home, sequenceIDAlias,
				contextProvider ).schedule();
	}

	public void setNamedSequence( String alias, String sequenceID ) {
		namedSequences.put( alias, sequenceID );
	}

	public String getNamedSequence( String alias ) {
		return namedSequences.get( alias );
	}

	// Disposal is queued on the UI thread because SWT widgets may only be disposed there;
	// hasFinished turns true once it runs.
	public void shutdown() {
		InstallLog.sequence().log( Level.INFO, "Shutdown requested" );
		Display.getDefault().asyncExec( new Runnable() {
			public void run() {
				getShell().dispose();
			}
		} );
	}
}
