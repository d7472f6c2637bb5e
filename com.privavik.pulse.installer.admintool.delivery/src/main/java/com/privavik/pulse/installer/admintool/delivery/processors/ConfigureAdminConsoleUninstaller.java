/*
 * Builds an uninstaller beside an installed admin tool and registers it with the operating
 * system's Add/Remove list. work() creates an Uninstaller folder under the admin tool's install
 * folder and copies the uninstaller contents into it. It then copies the admin-console launcher
 * and its ini in as one-uninstall, and points that ini at a resolved JVM. Next it copies the
 * settings and rewrites configuration/config.ini for uninstall mode. Last, it registers the
 * Add/Remove entry. Each change to disk or registry is first recorded in the undo context, so a
 * rollback can restore or delete it.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.delivery.platform.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.Version;

public class ConfigureAdminConsoleUninstaller {
    /**
     * System property name; its value is copied into the uninstaller's config.ini only when the
     * property is set.
     */
    private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";
    private static final String JAVA = "java"; //$NON-NLS-1$
	private static final String JAVAW_EXE = "javaw.exe"; //$NON-NLS-1$
	/**
	 * Relative to a JRE bin directory, giving bin/client/jvm.dll or jre/bin/client/jvm.dll in
	 * resolveJVMExecutable.
	 */
	private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll"; //$NON-NLS-1$
	private static final String JAVA_BIN_DIR = "bin";

	/**
	 * Supplies the uninstaller contents and the settings directory that work() copies to disk.
	 */
	protected final IInstallerDataSourceContext installerDataSource;
    /**
     * Receives the folder, the deletion and the Add/Remove undo actions, each registered before
     * the matching change is made.
     */
    protected final IUndoInstallContext undoInstallContext;
    protected final IConfigurationContext configurationContext;
    protected final JREConfiguration jreConfiguration; 
    protected final IInstallerWarningContext warningsContext;
    /**
     * Message used for the WARNING statuses added when uninstaller processing or Add/Remove
     * registration fails.
     */
    protected final String warningMessage;
    protected final ShortcutDefinition uninstallerShortcut;
    protected final IDeliveryAdminToolContext adminTool;
    protected final MInstallerInstance installerInstance; 

    /**
     * Only stores the collaborators; nothing touches the disk until work() is called.
     */
    public ConfigureAdminConsoleUninstaller( JREConfiguration jreConfiguration, 
            ShortcutDefinition uninstallerShortcut, IInstallerDataSourceContext installerDataSource, IUndoInstallContext undoInstallContext, 
            IConfigurationContext configurationContext, IDeliveryAdminToolContext adminTool, IInstallerWarningContext warningsContext, 
            MInstallerInstance installerInstance, String warningMessage ) {
        this.jreConfiguration = jreConfiguration;
        this.uninstallerShortcut = uninstallerShortcut;
        this.adminTool = adminTool;
        this.installerDataSource = installerDataSource;
        this.undoInstallContext = undoInstallContext;
        this.configurationContext = configurationContext;
        this.warningsContext = warningsContext;
        this.installerInstance = installerInstance;
        this.warningMessage = warningMessage;
    }

    
    /**
     * Returns CANCEL_STATUS when cancelled at a checkpoint, the first ERROR status from a copy or
     * config step, or else the Add/Remove registration status. That status is returned even when
     * it is not OK, after a warning has been recorded.
     */
    public IStatus work( IProgressMonitor monitor ) {
        if ( monitor.isCanceled() )
            return Status.CANCEL_STATUS;
        
        // setup main monitor
        SubMonitor progress = SubMonitor.convert( monitor, 70 );
        
        // create the base installation directory for the uninstaller
        File installDir = createUninstallerBaseDir( progress.newChild( 1 ) );
        
        // potentially update icon shortcut details
        uninstallerShortcut.setInstallDir( installDir );
                        
        // copy the contents from the data source to the disk destination
        IStatus status = installerDataSource.copyUninstallerInstallerContents( installDir, progress.newChild( 45 ) );
    			
    	// Only ERROR stops the sequence; OK, INFO or WARNING results from the copy let it
    	// continue.
    	if( status.matches( IStatus.ERROR ) ) 
    	    return status;        
    		
    	// Abort if cancelled
        if ( monitor.isCanceled() )
            return Status.CANCEL_STATUS;

    	// if the administration tool was installed and configured, process it now that the files have been copied
        String finalExecutablePath = null;
    	// If processing throws, a warning is recorded, an ERROR status is returned and the steps below do
    	// not run.
    	try {
        	// Returns the absolute path of the copied one-uninstall launcher, which later becomes
        	// the Add/Remove uninstall path.
        	finalExecutablePath = processUninstallerConfiguration( monitor, installDir );
    	} catch (Throwable e) {
    		// The failure is both reported as a warning for the user and returned as an ERROR, so
    		// the settings, config.ini and registry steps are skipped.
    		warningsContext.addWarning( new Status( IStatus.WARNING, "com.privavik.pulse.installer.admintool.delivery", warningMessage, e ) );
    		return new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Error while processing uninstaller configuration", e );
    	}
    	
    	// copy the settings directory
    	File settingsDir = new File( installDir, "settings" );
        // The same settings folder path is written into config.ini in the next step, so the two
        // must agree.
        IStatus settingsDirStatus = installerDataSource.copyUninstallerSettingsDirectory( settingsDir, progress.newChild( 20 ) );
        if ( settingsDirStatus.matches( IStatus.ERROR ) )
            return settingsDirStatus;
    	
    	// adjust the value of the default config.ini to match our uninstaller mode
        IStatus propsStatus = setUninstallerProperties( new File( installDir, "configuration/config.ini" ), settingsDir );
        if ( propsStatus.matches( IStatus.ERROR ) ) {
            return propsStatus;
        }
			
		// abort if cancelled
		if ( monitor.isCanceled() )
			return Status.CANCEL_STATUS;
		
		// remember any existing Add/Remove definition so that undo can restore or remove it
		String keySuffix = adminTool.getAdminToolID();
		// Looked up before registering, so the undo action reflects the state the registry had
		// before this install.
		AddRemoveDefinition originalDefinition = ShortcutServices.getDefault().getAddRemoveDefinition( keySuffix );
		IUndoRunnable undoRunnable;
		// With no earlier entry, undo unregisters the key; otherwise undo re-registers the
		// original definition.
		if ( originalDefinition == null )
			undoRunnable = new AddRemoveDeleteUndoRunnable( keySuffix );
		else
			undoRunnable = new AddRemoveRestoreUndoRunnable( originalDefinition );
		// Added before registerAddRemove runs, so a rollback also covers a registration that
		// partly succeeded.
		undoInstallContext.addUndoRunnable( undoRunnable );
		progress.worked( 1 );
    	
        if ( monitor.isCanceled() )
            return Status.CANCEL_STATUS;
        
        // register product in the OS add/remove
        IStatus addRemoveStatus = registerAddRemove(installDir, finalExecutablePath, keySuffix);
        // Any non-OK result, warning or error, is logged and turned into a user warning with the
        // same cause.
        if ( !addRemoveStatus.isOK() ) {
            InstallLog.install().log( Level.WARNING, 
            "Errors occurred while creating Add/Remove definition in the Windows registry" );
            Status warningStatus = new Status( IStatus.WARNING, "com.privavik.pulse.installer.admintool.delivery", warningMessage, addRemoveStatus.getException() );
            warningsContext.addWarning( warningStatus );
        }
        progress.worked( 1 );
        
        return addRemoveStatus;
    }
    
    /**
     * Throws the exception carried by a failed step, or an IllegalArgumentException when that
     * step's status has none. On macOS the launcher files are read from Contents/AdminTool inside
     * the admin tool's bundle folder.
     */
    protected String processUninstallerConfiguration( IProgressMonitor monitor, File installDir ) throws Throwable  {    	
    	boolean macBundle = "macosx".equals( Platform.getOS() ); //$NON-NLS-1$
        File windowsExe = adminTool.getInstallFolder();
        if ( macBundle ) {
            windowsExe = new File( windowsExe, "Contents/AdminTool" );
        }        
    	
		// copy the admin-console exe
    	File srcExe = new File( windowsExe, "win32".equals( Platform.getOS() ) ? "admin-console.exe" : "admin-console" );
    	File dstExe = new File( installDir, "win32".equals( Platform.getOS() ) ? "one-uninstall.exe" : "one-uninstall" );
    	IStatus copyResult = copyFiles( srcExe, dstExe );
		if ( copyResult.matches( IStatus.ERROR ) ) { 
			if (copyResult.getException() != null) {
				throw copyResult.getException();
			}
			throw new IllegalArgumentException("Error while process uninstall configuration");
		}
		
		// A plain stream copy creates the target without the execute bit, so it is set with chmod
		// when /bin/chmod exists. A failure here is only logged and does not stop the install.
		if (dstExe != null && !"win32".equals( Platform.getOS() )) {
		    if (new File("/bin/chmod").exists()) {
	            try {
	                PlatformServices.getInstance().exec(installDir, new String[] { "/bin/chmod", "+x", dstExe.getAbsolutePath() });
	            } catch (Exception ex) {
	                InstallLog.io().log(Level.WARNING, "Unable to change executable bit for uninstaller");
	            }
		    }
		}
		
		// copy over the admin-console.ini, adjusting to uninstall properties yet inheriting the common values
		File dstIni = new File( installDir, "one-uninstall.ini" );
		// The ini is copied unchanged first, and updateLauncherIniSettings then rewrites it in
		// place.
		copyResult = copyFiles( new File( windowsExe, "admin-console.ini" ), dstIni );	
		if ( copyResult.matches( IStatus.ERROR ) ) {
			if (copyResult.getException() != null) {
				throw copyResult.getException();
			}
			throw new IllegalArgumentException("Error while process uninstall configuration");
		}
		
		// JRE choice: the configured JRE if there is one, else a jre folder inside the admin
		// tool's launcher folder when it exists, else none.
		File jre = jreConfiguration.getJre();
		if ( jre == null ) {
			File jreDir = new File( windowsExe, "jre" );
			if ( jreDir.exists() ) {
				jre=jreDir;
			}
		}
		
		// resolve the JVM executable if possible, null if none
		File runFrom;
		// A null runFrom leaves the launcher without an added -vm entry, so its own JVM lookup
		// applies.
		if ( jre!=null && jre.exists() ) {
			runFrom = resolveJVMExecutable( jre );
		} else {
			runFrom = null;			
		}
	
		// update the uninstaller launcher values
		IStatus launcherIniStatus = updateLauncherIniSettings( dstIni, runFrom );
		if ( launcherIniStatus.matches( IStatus.ERROR ) ) { 
			if (launcherIniStatus.getException() != null) {
				throw launcherIniStatus.getException();
			}
			throw new IllegalArgumentException("Error while process uninstall configuration");
		}
		
		return dstExe.getAbsolutePath();
    }
    
    /**
     * Overwrites dst. Both streams are closed in finally blocks even when the copy throws, and any
     * exception becomes an ERROR status carrying it as the cause.
     */
    private IStatus copyFiles( File src, File dst ) {
    	IStatus statusResult = Status.OK_STATUS; 
    	try {
			FileInputStream srcStream = new FileInputStream(src);
			try {
				FileOutputStream dstStream= new FileOutputStream( dst );
				try {
					StreamServices.copy( srcStream, dstStream );
				} finally {
					dstStream.close();
				}
			} finally {
				srcStream.close();
			}
		} catch (Exception e) {
			statusResult = new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Unable to copy file", e );
		}
    	return statusResult;
    }

    /**
     * Display name comes from the shortcut, or from configuration when the shortcut name is null
     * or empty.
     */
    private IStatus registerAddRemove(File uninstaller, String uninstallerExePath, String keySuffix) {
        AddRemoveDefinition definition = new AddRemoveDefinition();
        definition.setKeySuffix( keySuffix);
        
        String displayName = uninstallerShortcut.getName();
        if (displayName == null || displayName.length() == 0) {
            displayName = configurationContext.get( DeliveryAdminToolKeys.ADD_REMOVE_DISPLAY_NAME );            
        }
        definition.setDisplayName( displayName );
        
        // set the icon
        File iconFile = null;
        // Any failure while writing the icon, including missing icon bytes, only leaves the entry
        // without a display icon.
        try {
            iconFile = createIcon( uninstallerShortcut.getIconBytes(), uninstaller );
        } catch (Exception e) {
            // no icon
        }
        
        if ( iconFile!=null ) {
            definition.setDisplayIcon( iconFile.getAbsolutePath() );
        } else {
        	definition.setDisplayIcon( null );
        }
                
        // The install path is the admin tool folder, not the Uninstaller folder, while the
        // uninstall path points at the copied launcher.
        definition.setInstallPath( adminTool.getInstallFolder().getAbsolutePath() );        
        definition.setUninstallPath( uninstallerExePath );		  
        
        definition.setDisplayVersion( configurationContext.get( TextKey.resolve( "%public.version" ) ) );
        // For an internal version of 4.2.1, segment 0 gives major 4 and segment 1 gives minor 2.
        Version version = Version.parseVersion( configurationContext.get( TextKey.resolve( "%internal.version" ) ) );
        definition.setVersionMajor( (Integer)version.getSegment( 0 ) );
        definition.setVersionMinor( (Integer)version.getSegment( 1 ) );    
        
        // Each optional field below is set only when configured with a non-empty value.
        String publisher = configurationContext.get( DeliveryAdminToolKeys.ADD_REMOVE_PUBLISHER );
        if (publisher != null && publisher.length() > 0) {
            definition.setPublisher( publisher );
        }
        String helpLink = configurationContext.get( DeliveryAdminToolKeys.ADD_REMOVE_HELP_LINK );
        if (helpLink != null && helpLink.length() > 0) {
            definition.setHelpLink( helpLink );
        }
        String helpPhone = configurationContext.get( DeliveryAdminToolKeys.ADD_REMOVE_HELP_PHONE );
        if (helpPhone != null && helpPhone.length() > 0) {
            definition.setHelpTelephone( helpPhone );
        }
        String links = configurationContext.get( DeliveryAdminToolKeys.ADD_REMOVE_INFO_ABOUT_LINK );
        if (links != null && links.length() > 0) {
            definition.setUrlInfoAbout( links );
        }
        
        return ShortcutServices.getDefault().registerAddRemove( definition );
    }        
     
	/**
	 * Returns the file that the launcher ini's -vm entry will name, always as an absolute file.
	 */
	private File resolveJVMExecutable(File jre) {
		File jreBinDir = new File( jre, JAVA_BIN_DIR );
        File jreSubBinDir = new File( jre, "jre/" + JAVA_BIN_DIR );
        
		// get an executable to use that is within the installation's JRE, if possible
		File runFrom = null;
        // On Windows, javaw.exe is looked for in jre/bin first, then bin. It is chosen when it
        // exists and either jvm.dll path holds a character isLatinChars rejects. Otherwise
        // bin/client/jvm.dll, then jre/bin/client/jvm.dll, and finally bin/javaw.exe, whether or
        // not it exists.
        if ("win32".equals( Platform.getOS() )) { // win32 uses hotspot jvm.
            File jvmFile = new File( jreBinDir, WIN32_CLIENT_JVM_DLL);
            File subJVMFile = new File(jreSubBinDir, WIN32_CLIENT_JVM_DLL);
            File jreFile = new File(jreSubBinDir, JAVAW_EXE);
            if (!jreFile.exists()) 
                jreFile = new File(jreBinDir, JAVAW_EXE);
            if (jreFile.exists() && 
                    (!isLatinChars(jvmFile.getAbsolutePath()) || 
                            !isLatinChars(subJVMFile.getAbsolutePath()))) {
                runFrom = jreFile;
            } else if ( jvmFile.exists() ) {
                runFrom = jvmFile;
            } else if ( subJVMFile.exists() ) {
                runFrom = subJVMFile;
            } else {
                runFrom = new File( jreBinDir, JAVAW_EXE );
            }
        } else {
            // macOS points at the JRE's libjli.dylib; every other system uses bin/java.
            if ("macosx".equals( Platform.getOS() )) { // Carbon
                runFrom = new File( jre,  "lib/jli/libjli.dylib");                
            } else {
                runFrom = new File( jreBinDir, JAVA ); // generic
            }
        }
		return runFrom.getAbsoluteFile();
	}

	/**
	 * True only when every character is in 0..0xFF and not a control character. For example "é"
	 * (0xE9) passes, "д" (0x434) fails, and an empty string passes.
	 */
	private static boolean isLatinChars(String s) {
        for (char ch : s.toCharArray()) {
            if (Character.isISOControl(ch)) { 
                return false;
            }
            if (ch > 0xff) {
                return false;
            }
        }
        return true;
	}

	/**
	 * Names the icon from its checksum, with .ico on Windows, .xpm on Linux and .icns otherwise.
	 * It writes the bytes into the shortcuts folder under the uninstaller folder, replacing any
	 * file of the same name.
	 */
	private File createIcon(byte[] iconBytes, File uninstaller) throws IOException {
		File iconFile = null;
		String fileName = null;
		if (iconBytes != null && getPlatformString().equals("windows")) {
			fileName = getIconChecksum(iconBytes) + ".ico";
		}
		else if (iconBytes != null && getPlatformString().equals("linux")) {
			fileName = getIconChecksum(iconBytes) + ".xpm";
		}
		else {
			fileName = getIconChecksum(iconBytes) + ".icns";
		}
		// Identical icon bytes give the same file name, so a repeated install rewrites one file
		// instead of adding another.
		iconFile = new File(getShortcutsDirectory(uninstaller), fileName);
		FileOutputStream fout = new FileOutputStream(iconFile);
		try {
			fout.write(iconBytes);
		} finally {
			fout.close();
		}
		return iconFile;
	}
    
    /**
     * Writes the rewritten ini to a sibling .new file and then replaces the original, so a read or
     * write failure leaves the copied ini in place.
     */
    private IStatus updateLauncherIniSettings(File iniPath, File runFrom ) {
    	InstallLog.io().log( Level.INFO, "Updating one-uninstall.ini file at: " + iniPath );
        if ( !iniPath.exists() ) 
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", iniPath.getAbsolutePath() + " does not exist." );
        
        File newInitPath = new File( iniPath.getAbsolutePath() + ".new" );
        try {            
            BufferedInputStream in = new BufferedInputStream( new FileInputStream( iniPath ) );
            String encoding = null;
            // The mark lets the first five bytes be checked for an #ansi or #utf8 header and then
            // reread as text. Without either header, the platform default charset is used.
            in.mark( 100 );
            byte[] buf = new byte[ 5 ];
            int n = in.read( buf );
            in.reset();
            if ( "#ansi".equals( new String( buf, 0, n, "ISO-8859-1" ) ) ) { //$NON-NLS-1$
                encoding = "ISO-8859-1"; //$NON-NLS-1$
            } else if ( "#utf8".equals( new String( buf, 0, n, "UTF-8" ) ) ) {
                encoding = "UTF-8";
            }
            BufferedReader reader = null;
            if (encoding == null) {
                reader = new BufferedReader( new InputStreamReader( in ) );
            } else {
                reader = new BufferedReader( new InputStreamReader( in, encoding ) );
            }            
            try {
                // The output is always ISO-8859-1 and starts with an #ansi header, followed by
                // -noRegistryCache, whatever encoding the source used.
                PrintWriter writer = new PrintWriter( newInitPath, "ISO-8859-1" ); //$NON-NLS-1$
                writer.println("#ansi (do not remove)"); //$NON-NLS-1$
                writer.println("-noRegistryCache"); //$NON-NLS-1$
                try {
                    boolean addOSXSmallFontsFix = "macosx".equals( Platform.getOS() );
                    boolean vmArgsFound = false, foundVM = false;                
                    String line;
                    // Lines are trimmed and blank lines dropped. When runFrom is known, -vm and
                    // its path are written just before -vmargs, because the launcher hands
                    // everything after -vmargs to the JVM.
                    while ( (line = reader.readLine()) != null ) {
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                        if ( line.equals( "-vm" ) ) {
                            foundVM = true;
                        } 
                        if ( line.equals( "-vmargs" ) ) {
                            if ( runFrom!=null ) {
                                writer.println( "-vm" ); //$NON-NLS-1$
                                writer.println( runFrom.getAbsolutePath() );
                                foundVM = true;
                            }  		        
                            vmArgsFound = true;
                        }
                        if ( line.equals( "-Dorg.eclipse.swt.internal.carbon.smallFonts" ) ) {
                            addOSXSmallFontsFix = false;
                        }
                        writer.println( line );
                    }    	      
                    
                    // With no -vm line and no -vmargs line in the source, the JVM entry is
                    // appended at the end instead.
                    if (!foundVM && runFrom != null) {
                        writer.println( "-vm" ); //$NON-NLS-1$
                        writer.println( runFrom.getAbsolutePath() );
                        foundVM = true;
                    }
                    
                    // On macOS, the small-fonts flag is appended unless the source already had it.
                    // A -vmargs line is added first when none existed, so the flag reaches the
                    // JVM.
                    if ( addOSXSmallFontsFix ) {
                        if ( !vmArgsFound) {
                            writer.println( "-vmargs" ); //$NON-NLS-1$
                            vmArgsFound=true;
                        }                    
                        writer.println( "-Dorg.eclipse.swt.internal.carbon.smallFonts" ); //$NON-NLS-1$
                    }
                    
                    // When the override property is set, it becomes the uninstaller's user.home,
                    // again placed after a -vmargs line.
                    if ( System.getProperty( "com.privavik.override.user.home" ) != null ) {
                        if ( !vmArgsFound) {
                            writer.println( "-vmargs" ); //$NON-NLS-1$
                            vmArgsFound=true;
                        }                    
                        writer.println( "-Duser.home=" + System.getProperty( "com.privavik.override.user.home" ) );
                    }

                } finally {
                    writer.close();
                }                
            } finally {
                reader.close();
            }

            // The original is deleted first so the rename can put the .new file in its place.
            iniPath.delete();    
            SafeFileUtil.safeRename( newInitPath, iniPath );
            
        } catch ( IOException e ) {
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Error reading " + iniPath.getAbsolutePath(), e );
        }
        
        return Status.OK_STATUS;
    }

    private String getIconChecksum( byte[] iconBytes ) {
    	CRC32 crc = new CRC32();
    	crc.update( iconBytes );
    	// The name has the form "<crc value>-<length>"; for a 766-byte icon it ends in -766.
    	return String.valueOf( crc.getValue() ) + "-" + iconBytes.length; //$NON-NLS-1$
	}

    /**
     * Creates the folder and any parents when missing, so the icon write has a target.
     */
    private File getShortcutsDirectory( File install ) {
        File shortcutDir = new File( install, "configuration/com.privavik.pulse.installer.shortcuts" );
    	if ( !shortcutDir.exists() )
    		shortcutDir.mkdirs();
    	return shortcutDir;
    }

    /**
     * Maps Eclipse OS names to the labels createIcon compares against; any other OS gives null.
     */
    private String getPlatformString() {
		String platform = Platform.getOS();
		if ( platform.equals( "win32" ) ) {
			return "windows";
		} 
		else if ( platform.equals( "macosx" ) ) {
			return "macosx";
		}
		else if ( platform.equals( "linux" ) ) {
			return "linux";
		}
		
		return null;
    }

    /**
     * Loads config.ini, removes the artifact bin path and offset keys, and adds the uninstall
     * settings. It then writes the file back in place, and any read or write failure becomes an
     * ERROR status.
     */
    private IStatus setUninstallerProperties(File configIniPath, File settingsDir) {
        InstallLog.io().log( Level.INFO, "Updating config.ini located at: " + configIniPath );
        Properties props = new SortedProperties();
        try {
            InputStream in = new BufferedInputStream(new FileInputStream( configIniPath ) );
            try {
                props.load( in );
            } finally {
                in.close();
            }
        } catch ( IOException e ) {
            InstallLog.io().log( Level.WARNING, "Unable to read existing config.ini for uninstaller", e );
            // Any read failure is reported with the "does not exist" message, not only a missing
            // file.
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", configIniPath + " does not exist.", e );
        }
        props.remove("pulse.artifact.bin.path");
        props.remove("pulse.artifact.bin.offset");        
        props.setProperty("pulse.settings.directory", settingsDir.getAbsolutePath() );          
        String removeSequence = configurationContext.get( DeliveryAdminToolKeys.UNINSTALL_SEQUENCE );
        // The configured uninstall sequence replaces the primary sequence, so the launched copy
        // runs removal instead of installation.
        props.setProperty( "com.privavik.pulse.install.override.primary.sequence", removeSequence );
        // Points the uninstaller at the admin tool folder as its base directory, not at the
        // Uninstaller folder it runs from.
        props.setProperty( "com.privavik.pulse.client.basedir.location.override", adminTool.getInstallFolder().getAbsolutePath() );        
        String productName = configurationContext.get(TextKey.resolve("%product.name") );
        props.setProperty( "pulse.installer.product.name", productName );        

        // store the version in our properties for uninstall
        String publicVersion = configurationContext.get(TextKey.resolve("%public.version") );
        props.setProperty( "pulse.installer.public.version", publicVersion );
        String internalVersion = configurationContext.get(TextKey.resolve("%internal.version") );
        props.setProperty( "pulse.installer.internal.version", internalVersion );
        
        String userPrefix = System.getProperty( USER_PREFIX );
        if (userPrefix != null) {
            props.setProperty( USER_PREFIX, userPrefix );
        }
        
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream( configIniPath ) );
            try {
                // Rewrites the whole file with a timestamp comment; comments and key order from
                // the original file are not kept.
                props.store( out, "Generated by Pulse at "+new Date() );
            } finally {
                out.close();
            }
        } catch ( IOException e ) {
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Could not save changes to "+configIniPath, e );
        }
        return Status.OK_STATUS;
    }

    /**
     * An existing folder is registered for restore on undo, and a new one for deletion. The
     * deletion is registered before mkdirs, so even a partly created folder is removed.
     */
    private File createUninstallerBaseDir( SubMonitor progress ) {
        File installDir = new File( adminTool.getInstallFolder(), "Uninstaller" );    
        InstallLog.io().log( Level.INFO, "Detected uninstallation folder: " + installDir );
        if ( installDir.exists() ) {
            undoInstallContext.addDirectoryToRestore( installDir, progress.newChild( 1 ) );
        } else {
            undoInstallContext.addFileToDelete( installDir );            
            installDir.mkdirs();
            progress.worked( 1 );
        }
        return installDir;
    }

                
    /**
     * Undo action for a key that had no Add/Remove entry before this install; running it
     * unregisters the key.
     */
    private static class AddRemoveDeleteUndoRunnable implements IUndoRunnable {
        private String blueprintKey;
        
        public AddRemoveDeleteUndoRunnable(String blueprintKey) {
            this.blueprintKey = blueprintKey;
        }
        
		@Override
		public int getWorkEstimate() {
			// Each registry undo counts as one unit of rollback progress.
			return 1;
		}
		
        public IStatus run( IProgressMonitor monitor ) {
            return ShortcutServices.getDefault().unregisterAddRemove( blueprintKey );
        }
        
        public void cleanup( IProgressMonitor monitor ) {
        }        
    }

    /**
     * Undo action that re-registers the Add/Remove definition found before this install, replacing
     * the one written by work().
     */
    private static class AddRemoveRestoreUndoRunnable implements IUndoRunnable {
        private AddRemoveDefinition definition;
        
        public AddRemoveRestoreUndoRunnable(AddRemoveDefinition definition) {
            this.definition = definition;
        }
        
		@Override
		public int getWorkEstimate() {
			return 1;
		}
		
        public IStatus run( IProgressMonitor monitor ) {
            return ShortcutServices.getDefault().registerAddRemove( definition );
        }
        
        public void cleanup( IProgressMonitor monitor ) {
        }        
    }
}
