/*
 * macOS-only preparation before launching an installed package that bundles a runtime. It replaces
 * the libjli.dylib in the JDK's Contents/MacOS folder with a symbolic link to the copy under
 * Home/jre/lib/jli. Other platforms, and products without a Contents/jre folder, pass straight to
 * the next step. Missing files or a failed ln raise RuntimeException.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IProfileP2Context.class, IDeliveryPackageMetaContext.class })
public class DeliveryPrepareLaunchJetBrainsPackage extends ProcessorWithFatalErrorHandling
{
	// All three paths are relative to the product root, which is the first segment of the
	// executable path under the install folder.
	private String SOURCE_FILE = "Contents/jre/jdk/Contents/Home/jre/lib/jli/libjli.dylib";
	private String TARGET_DIR = "Contents/jre/jdk/Contents/MacOS/libjli.dylib";
	private String JRE_FOLDER = "Contents/jre";
	
     @Override
     protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception
     {
         if (!Platform.OS_MACOSX.equals(Platform.getOS()))
         {
        	 return SequenceResult.createNext();
         }
         
 		final IProfileP2Context profileContext = getContextProvider().getContext(IProfileP2Context.class);
		final IProfile profile = profileContext.getProfile();
		String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);	
		
 		String processFile = JetBrainsDeliveryPackageProfileShortcuts.getExecutableFilename(profile, Platform.getOS(), monitor);
 		Path executablePath = new Path(processFile);
 		
		IPath basePath = new Path(installFolder);
		// Only the first segment of the executable path is kept:
		// Eclipse.app/Contents/MacOS/eclipse under install gives install/Eclipse.app as the
		// product root.
		IPath productInstallRoot = basePath.append(executablePath.segment(0));
		
 		if (!new File(productInstallRoot.toOSString(), JRE_FOLDER).exists()) {
 			return SequenceResult.createNext();
 		}
 		
		File target = new File(productInstallRoot.toOSString(), TARGET_DIR);
		
		// The target file must already exist, since it is deleted and replaced by the link.
		if (!target.exists()){
			throw new RuntimeException("Cannot resolve target directory :" + target.getAbsolutePath());
		}
		
		File source = new File(productInstallRoot.toOSString(), SOURCE_FILE);
		
		if (!source.exists()){
			throw new RuntimeException("Cannot resolve source directory :" + source.getAbsolutePath());
		}
		
		// The existing file is removed only once the source is known to exist, so a missing
		// source leaves the bundled runtime as it was.
		target.delete();
		
		// ln -fs makes a symbolic link and forces replacement of any file still at the target;
		// waitFor blocks until ln exits, and a nonzero exit code raises an exception.
		ProcessBuilder processBuilder = new ProcessBuilder(new String[] { "ln" , "-fs", source.getAbsolutePath(), target.getAbsolutePath() });
		Process process = processBuilder.start();
		if (process.waitFor() != 0)
		{
			throw new RuntimeException("Cannot create link to :" + source.getAbsolutePath());
		}
		
        return SequenceResult.createNext();            
     }

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext)
	{
		return false;
	}
}
