/*
 * Installs an IDE from a delivery package through the shared p2 install base class, then adapts
 * the result to the IDE's own configuration scheme. postInstallProcess finds idea.properties next
 * to the main executable and appends the update and patch URLs from the package's lineup IU, plus
 * config, system and plugin paths keyed by the package GUID. It then removes the "binary" folder.
 * After the base extraction, extractPackageMetadata copies a license key file into the same
 * per-package config directory, so the two methods must build matching paths. Failures while
 * writing idea.properties, deleting the folder or copying the key are logged or ignored, not
 * rethrown.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.processor.offline.delivery.AbstractDeliveryP2EngineInstall;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryPackageProfileShortcuts;
import com.privavik.pulse.installer.processor.offline.perform.InstallProfileKeys;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * A processor to extract an IDE from a delivery package. This processor
 * is made for JetBrains based IDEs. Launcher ini settings are not updated; instead the
 * idea.properties file of the IDE is extended after installation.
 */
@ContextConsumer( { IProfileInstallOperandsContext.class, IDeliveryPackageP2AgentContext.class, IDeliveryPackageMetaContext.class })
@ConfigurationConsumer( InstallProfileKeys.class )
public class DeliveryJetBrainsExtractIDEProcessor extends
        AbstractDeliveryP2EngineInstall
{
    // Name of both the JVM system property that is read and the profile configuration key that is
    // written in getProfileConfigProperties.
    private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

    // Supplies the p2 operands that an earlier step stored in IProfileInstallOperandsContext.
    protected Operand[] getOperands()
    {
        return getContextProvider().getContext( IProfileInstallOperandsContext.class ).getOperands();
    }

    // Fills in the simple error description from the InstallProfileKeys.ERROR_DESCRIPTION
    // configuration value and returns true.
    @Override
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
    {
        errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get(
                InstallProfileKeys.ERROR_DESCRIPTION ) );
        return true;
    }

    @Override
    protected void updateLauncherIniSettings( IProfile profile ) throws CoreException
    {
        // noop
    }
    
    @Override
    protected void postInstallProcess(IProfile profile) throws CoreException
    {
        // Use the profile shortcut to get the name of the 'main' executable and locate the corresponding
        // idea.properties file of the IDE; append the update URLs and the configuration, system and plugin
        // directories to it.
        String mainExecutableName = JetBrainsDeliveryPackageProfileShortcuts.getExecutableFilename( profile, Platform.getOS(), new NullProgressMonitor());
        // mainExecutable holds the profile's install folder, not the executable, and the
        // executable file name is resolved relative to it.
        String mainExecutable = profile.getProperty( IProfile.PROP_INSTALL_FOLDER );
        File executable = new File(mainExecutable, mainExecutableName);
        // On macOS the file is looked up two levels above the executable under bin, and elsewhere
        // next to it. For example, an executable <folder>/a/b/exe gives
        // <folder>/a/bin/idea.properties on macOS and <folder>/a/b/idea.properties otherwise.
        File ideaProperties = Platform.OS_MACOSX.equals( Platform.getOS() ) ? new File(new File(executable.getParentFile().getParentFile(), "bin"), "idea.properties") : new File(executable.getParentFile(), "idea.properties"); 
        // also use the profile for retrieving the required property values
        IQueryResult< ? > query = profile.query(QueryUtil.createIUPropertyQuery( "com.privavik.delivery.metadata.iu.type", "package.lineup"), new NullProgressMonitor());
        // If no IU in the profile carries the lineup type property, idea.properties is left
        // unchanged, but the binary folder below is still deleted.
        if (! query.isEmpty( )) {
            // Only the first element of the result set is used, so if several IUs match, the one
            // chosen depends on the set's iteration order.
            IInstallableUnit installableUnit = (IInstallableUnit) query.toSet( ).iterator().next();
            String idea_updates_url = installableUnit.getProperty( "com.privavik.delivery.metadata.iu.intellij.updates"  ); //$NON-NLS-1$
            String idea_patches_url = installableUnit.getProperty( "com.privavik.delivery.metadata.iu.intellij.patches"  ); //$NON-NLS-1$
            try
            {
                // FileWriter opens the file in append mode, so these lines are added after the
                // existing content rather than replacing it.
                PrintWriter pw = new PrintWriter( new BufferedWriter(
                        new FileWriter ( ideaProperties, true ) ) );
                pw.println(MessageFormat.format("{0}={1}", "idea.updates.url",
                        saveConvert(idea_updates_url, false, false))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                pw.println(MessageFormat.format("{0}={1}", "idea.patches.url",
                        saveConvert(idea_patches_url, false, false))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                BundledDeliveryPackage bdp = getContextProvider().getContext( IDeliveryPackageMetaContext.class ).getPackage( );
                // The per-package directories built here must match the license key target in
                // extractPackageMetadata.
                if (Platform.OS_MACOSX.equals( Platform.getOS())) {
                    // On macOS, config, system and plugins all point to the same
                    // ~/Library/Preferences/ideaSDC/<GUID> directory, and the tilde is written
                    // literally.
                    pw.println("idea.config.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + bdp.getGUID(), false, false)); //$NON-NLS-1$
                    pw.println("idea.system.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + bdp.getGUID(), false, false)); //$NON-NLS-1$
                    pw.println("idea.plugins.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + bdp.getGUID(), false, false)); //$NON-NLS-1$
                } else {
                    // The ${user.home} text passes through saveConvert unchanged, so for GUID g
                    // the line written is idea.config.path=${user.home}/.ideaSDC/g/config.
                    pw.println("idea.config.path=" + saveConvert("${user.home}/.ideaSDC/" + bdp.getGUID() + "/config", false, false)); //$NON-NLS-1$
                    pw.println("idea.system.path=" + saveConvert("${user.home}/.ideaSDC/" + bdp.getGUID() + "/system", false, false)); //$NON-NLS-1$
                    pw.println("idea.plugins.path=" + saveConvert("${user.home}/.ideaSDC/" + bdp.getGUID() + "/plugins", false, false)); //$NON-NLS-1$
                }
                pw.close( );
            }
            catch ( IOException e )
            {
                // ignored, the properties file is left as it is
            }
            
        }

        // delete the binary folder of the installation
        File binaryDirectory = new File(mainExecutable, "binary");
        // A failure inside deleteAll is only logged as a warning and does not fail the step.
        if ( binaryDirectory.exists( ) ) 
            try {
                PlatformServices.getInstance().deleteAll( binaryDirectory, new NullProgressMonitor() );
            } catch ( Exception e ) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not delete binary directory", e); //$NON-NLS-1$
            }
    }

    @Override
    protected void extractPackageMetadata( SubMonitor monitor,
            IInstallerDataSourceContext dsContext,
            IConfigurationContext configContext, File targetDirectory ) throws IOException, FileNotFoundException
        {
            // The base extraction runs first, so the license file looked up below must already be
            // present under targetDirectory.
            super.extractPackageMetadata( monitor, dsContext, configContext, targetDirectory );
            BundledDeliveryPackage bdp = getContextProvider().getContext( IDeliveryPackageMetaContext.class ).getPackage( );
            
            // Now, also find the license key if the package metadata contains the workspace task to handle that
            @SuppressWarnings( "unchecked" )
            List<BundledDeliveryPackageWorkspaceTask> list = bdp.getTasks( );
            // Packages without tasks have no license key, and the method returns quietly.
            if ( list == null || list.isEmpty() ) {
                return;
            }
            BundledDeliveryPackageWorkspaceTask task = null;
            // Picks the first task whose file name ends with ".key". Tasks with a null file name
            // are skipped.
            for (BundledDeliveryPackageWorkspaceTask t: list ) {
                if ( t.getFilename( ) == null || !t.getFilename( ).endsWith( ".key" ) ) continue;  //$NON-NLS-1$
                task = t;
                break;
            }
            if ( task == null ) return;
            // The extracted copy sits under the runtime configuration's current folder and is
            // named by the task's storage alias, while the destination keeps the task's file name.
            File sourceLicense = new File(targetDirectory, "configuration/com.privavik.pulse.client.delivery.package.runtime/current");
            sourceLicense = new File(sourceLicense, task.getStorageAlias( ));
            // A missing source file is logged and skipped, and the install continues.
            if ( !sourceLicense.exists( ) )  {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not copy license key file, original file does not exist"); //$NON-NLS-1$
                return;
            }
            // The destination is built from the real user home directory, unlike the ${user.home}
            // placeholder written to idea.properties.
            IPath target = new Path (OSServices.getUserHome().getAbsolutePath( ));
            if ( Platform.OS_MACOSX.equals( Platform.getOS() ) )
                target = target.append( "Library/Preferences/ideaSDC/" + bdp.getGUID( ) ).append( task.getFilename( ) ); //$NON-NLS-1$ //$NON-NLS-2$
            else
                target = target.append( ".ideaSDC/" + bdp.getGUID( ) + "/config" ).append(task.getFilename( )); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                File targetFile = target.toFile( ); 
                // If the parent folders cannot be created, the failure shows up when the output
                // stream is opened and is logged by the catch below.
                if ( ! targetFile.getParentFile().exists( ) ) {
                    targetFile.getParentFile().mkdirs();
                }
                InputStream inputStream = new FileInputStream( sourceLicense );
                OutputStream targetStream = new FileOutputStream( targetFile );
                // Both streams are closed after the copy, whether or not it throws.
                try {
                    StreamServices.copy( inputStream, targetStream );
                } finally {
                    inputStream.close( );
                    targetStream.close( );
                }
            } catch (Exception e) {
                // Any copy failure is logged as a warning only, so the step still succeeds without
                // the key file.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not copy license key file", e); //$NON-NLS-1$
                return;
            }
    
        }

    /**
     * Escapes a value for a properties file in the same way as java.util.Properties does when storing.
     */
    private String saveConvert(String theString,
                               boolean escapeSpace, 
                               boolean escapeUnicode) {
        // Every call in this class passes false for both flags, so leading spaces are the only
        // spaces escaped and non-ASCII characters are copied unchanged.
        int len = theString.length(); 
        // Reserves room for every character being escaped to two. If len * 2 overflows int and
        // turns negative, the capacity is clamped to Integer.MAX_VALUE.
        int bufLen = len * 2; 
        if (bufLen < 0) { 
            bufLen = Integer.MAX_VALUE; 
        } 
        StringBuffer outBuffer = new StringBuffer(bufLen); 

        for(int x=0; x<len; x++) { 
            char aChar = theString.charAt(x); 
            // Handle common case first, selecting largest block that 
            // avoids the specials below 
            if ((aChar > 61) && (aChar < 127)) { 
                // Characters from '>' to '~' need no escaping except the backslash, which is
                // doubled.
                if (aChar == '\\') { 
                    outBuffer.append('\\'); outBuffer.append('\\'); 
                    continue; 
                } 
                outBuffer.append(aChar); 
                continue; 
            } 
            switch(aChar) { 
                // Only a space at position 0 is escaped when escapeSpace is false, because the
                // properties format would otherwise drop leading whitespace from the value.
                case ' ': 
                    if (x == 0 || escapeSpace) 
                        outBuffer.append('\\'); 
                    outBuffer.append(' '); 
                    break; 
                case '\t':outBuffer.append('\\'); outBuffer.append('t'); 
                          break; 
                case '\n':outBuffer.append('\\'); outBuffer.append('n'); 
                          break; 
                case '\r':outBuffer.append('\\'); outBuffer.append('r'); 
                          break; 
                case '\f':outBuffer.append('\\'); outBuffer.append('f'); 
                          break; 
                // These four characters act as separators or comment markers in properties files,
                // so they are escaped. For example, a=b becomes a\=b.
                case '=': // Fall through 
                case ':': // Fall through 
                case '#': // Fall through 
                case '!': 
                    outBuffer.append('\\'); outBuffer.append(aChar); 
                    break; 
                default: 
                    if (((aChar < 0x0020) || (aChar > 0x007e)) & escapeUnicode ) { 
                        outBuffer.append('\\'); 
                        outBuffer.append('u'); 
                        outBuffer.append(toHex((aChar >> 12) & 0xF)); 
                        outBuffer.append(toHex((aChar >>  8) & 0xF)); 
                        outBuffer.append(toHex((aChar >>  4) & 0xF)); 
                        outBuffer.append(toHex( aChar        & 0xF)); 
                    } else { 
                        outBuffer.append(aChar); 
                    } 
            } 
        } 
        return outBuffer.toString(); 
    } 

    private static final char[] hexDigit = { 
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
    }; 

    // Masks the value to its low four bits, so any int maps to one of the 16 hex digits.
    private static char toHex(int nibble) { 
        return hexDigit[(nibble & 0xF)]; 
    } 
    
    @Override
    @SuppressWarnings( {"unchecked","rawtypes"} )
    public Properties getProfileConfigProperties( IProfile profile,
            Properties localProperties, String instruction )
    {
        // Starts from the base class properties, and the user prefix is added only when the system
        // property is set.
        Properties p = super.getProfileConfigProperties( profile, localProperties, instruction );
        // if USER_PREFIX is set as a system property, pass it on in the profile configuration
        String userPrefix = System.getProperty( USER_PREFIX );
        if ( userPrefix != null ) 
            p.setProperty( USER_PREFIX, userPrefix);
        return p;
    }

    @Override
    protected DeliveryPackageProfileShortcuts getDeliveryPackageProfileShortcuts( IProfile profile, IInstallerDataSourceContext dataSource )
    {
    	// Returns the IDE-specific shortcut helper, built from the profile, the data source, and
    	// the package meta and version/architecture contexts.
    	return (new JetBrainsDeliveryPackageProfileShortcuts( profile, 
                dataSource, 
                getContextProvider().getContext( IDeliveryPackageMetaContext.class ), 
                getContextProvider().getContext(IDeliveryPackageVersionArchitectureContext.class) ));
    }

}
