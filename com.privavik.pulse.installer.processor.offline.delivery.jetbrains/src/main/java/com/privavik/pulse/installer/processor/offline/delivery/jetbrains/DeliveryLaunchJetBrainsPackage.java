/*
 * Launch processor that takes the executable path from the launcher name declared in the profile's
 * IUs, resolved for the running OS, and adds no launch arguments of its own.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryLaunchPackageProcessor;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IDeliveryPackageP2ProfileContext.class })
public class DeliveryLaunchJetBrainsPackage extends DeliveryLaunchPackageProcessor
{
	@Override
	protected String getExecutableFilename(IProfile profile, SubMonitor subMonitor)
	{
		String processFile = null;
		try
		{
			processFile = JetBrainsDeliveryPackageProfileShortcuts.getExecutableFilename(profile, Platform.getOS(), subMonitor); 
		}
		catch (Exception e)
		{
			// Any failure, including CoreException for an unrecognized OS, is rethrown unchecked
			// with the profile id in the message.
			throw new RuntimeException("Cant get executable file name for :" + profile.getProfileId());
		}
		return processFile;
	}

	@Override
	protected void addProfileLaunchArguments(List<String> args, File launcher, IProfile profile)
	{
		// NOP
	}
}
