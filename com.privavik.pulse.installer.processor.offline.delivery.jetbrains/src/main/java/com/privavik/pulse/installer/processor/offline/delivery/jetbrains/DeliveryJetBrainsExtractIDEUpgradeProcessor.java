/*
 * Upgrade processor for delivery packages that replaces several inherited install steps with its
 * own. Launch configuration edits are skipped, and the profile shortcuts helper reads the launcher
 * name from the touchpoint data of installed IUs. After install, if the profile holds an IU typed
 * as a package lineup, the patch named on that IU is applied to the product folder through the
 * updater Runner. Any "binary" folder under the install root is then deleted. When the user prefix
 * system property is set, it is added to the profile configuration properties.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryPackageProfileShortcuts;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryUpgradePackageProcessor;
import com.privavik.pulse.installer.processor.offline.delivery.jetbrains.internal.Activator;
import com.privavik.pulse.installer.processor.offline.perform.UpdateProfileKeys;
import com.intellij.updater.OperationCancelledException;
import com.intellij.updater.Runner;
import com.intellij.updater.UpdaterUI;
import com.intellij.updater.ValidationResult;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

@ContextConsumer({ IProfileUpgradeOperandsContext.class })
@ConfigurationConsumer(UpdateProfileKeys.class)
public class DeliveryJetBrainsExtractIDEUpgradeProcessor extends DeliveryUpgradePackageProcessor
{

	/**
	 * System property that, when set, is copied into the profile configuration
	 * properties under the same key.
	 */
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";
	
	// Overrides the inherited step with an empty body, so this package type makes no launch
	// configuration changes.
	@Override
	protected void processLaunchConfiguration(IProfile profile) throws CoreException
	{
		/*
		 * Intentionally does nothing.
		 */
	}

	@Override
	protected DeliveryPackageProfileShortcuts getDeliveryPackageProfileShortcuts(IProfile profile, IInstallerDataSourceContext dataSource) {
		return new JetBrainsDeliveryPackageProfileShortcuts(profile, dataSource, getContextProvider().getContext(IDeliveryPackageMetaContext.class), getContextProvider().getContext(IDeliveryPackageVersionArchitectureContext.class));
	}

	@Override
	protected void postInstallProcess(IProfile profile) throws CoreException
	{
		// Uses the OS of the running platform, so the name matches the machine doing the install;
		// an unrecognized OS raises CoreException and stops post-install.
		String executableFilename = JetBrainsDeliveryPackageProfileShortcuts.getExecutableFilename(profile, Platform.getOS(),  new NullProgressMonitor());
		String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		File launcher = new File(installFolder, executableFilename);
         
		File baseBinDir;		
		// On macOS the launcher sits in Contents/MacOS, so bin is taken beside it:
		// Eclipse.app/Contents/MacOS/eclipse gives Eclipse.app/Contents/bin. On other platforms
		// the launcher's own folder is treated as bin.
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
		{
			baseBinDir = new File(launcher.getParentFile().getParentFile(), "bin");
		}
		else
		{
			baseBinDir = launcher.getParentFile();
		}   		
		File ideaProperties = new File(baseBinDir, "idea.properties");
		
		IQuery<IInstallableUnit> query = QueryUtil.createIUPropertyQuery("com.privavik.delivery.metadata.iu.type", "package.lineup");
		IQueryResult<IInstallableUnit> result = profile.query(query, new NullProgressMonitor());
		if (!result.isEmpty())
		{
			try
			{
				String bundledPatch = result.toSet().iterator().next().getProperty("com.privavik.delivery.metadata.iu.intellij.bundled.patch");
				final SDCIntellijUpdaterUI ui = new SDCIntellijUpdaterUI();
				// productPath is the grandparent of idea.properties, which is the parent of the
				// bin folder: install/Eclipse.app/Contents on macOS, or install/p for a launcher
				// at install/p/bin/x. The properties file need not exist, because it only anchors
				// this path.
				final String productPath = ideaProperties.getParentFile().getParentFile().getAbsolutePath();
				String absolutePath = new File(installFolder, MessageFormat.format("configuration/patches/{0}", bundledPatch)).getAbsolutePath();
				// Sets JAR_FILE for the whole JVM to the patch path under configuration/patches in
				// the install folder before the Runner calls; it stays set after this method
				// returns.
				System.setProperty("JAR_FILE", absolutePath);
				
				Runner.initLogger();
				// The UI passed here answers every callback silently, so the install runs without
				// prompts; any exception from these calls becomes a CoreException.
				Runner.doInstall(ui, productPath);
			}
			catch (Exception e)
			{
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Can not apply intellij patch"));
			}
		}

		// Runs whether or not a patch was applied; a failed delete is only logged as a warning, so
		// it never fails the install step.
		File binaryDir = new File(installFolder, "binary");
		if (binaryDir.exists())
		{
			try
			{
				PlatformServices.getInstance().deleteAll(binaryDir, new NullProgressMonitor());
			}
			catch (Exception e)
			{
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not delete binary directory", e);				
			}
		}
	}
	
	protected void updateLauncherIniSettings(IProfile profile) throws CoreException
	{
		// don't touch
	}

	@Override
	public Properties getProfileConfigProperties(IProfile profile, Properties args, String vmType) {
		// Starts from the base class properties; the system property is copied only when it is
		// set, and an empty value is still copied because only null is skipped.
		Properties props = super.getProfileConfigProperties(profile, args, vmType);
		
		/*
		 * Look for the user.prefix property and use it if present.
		 */
		String userPrefix = System.getProperty(USER_PREFIX);
		if (userPrefix != null) {
			props.setProperty(USER_PREFIX, userPrefix);
		}
		
		return props;
	}	
	
    // Non-interactive UpdaterUI: progress and status calls are ignored, checkCancelled never
    // throws so the update cannot be cancelled, and askUser returns an empty map, choosing no
    // option for any validation result.
    private static class SDCIntellijUpdaterUI implements UpdaterUI
    {
      private String myStatus;
      @Override
      public void startProcess(String title) {}

      @Override
      public void setProgress(int percentage) {}

      @Override
      public void setProgressIndeterminate() {}

      @Override
      public void setStatus(String status) {}

      @Override
      public void showError(Throwable e) {}

      @Override
      public void checkCancelled() throws OperationCancelledException {}

      @Override
      public Map<String, ValidationResult.Option> askUser(List<ValidationResult> validationResults) {
          return Collections.emptyMap();
      }
      
      @Override
      public String toString() {
        return "Status: '" + myStatus + '\'';
      }
   }	
}
