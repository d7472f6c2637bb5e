/*
 * Phase that runs only when the operation installs, merging Pulse configuration properties into
 * the profile's framework configuration. It takes the Eclipse touchpoint's LazyManipulator for the
 * profile and copies the properties returned by P2Bridge into its ConfigData. If the
 * simpleconfigurator bundle is among the configured bundles and the underlying manipulator is an
 * EquinoxManipulatorImpl, it replaces a SimpleConfiguratorManipulatorImpl with the absolute-path
 * wrapper and installs a sorting service tracker for configurator manipulators. Cancellation is
 * checked before and after the property step.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.eclipseaccess.SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxManipulatorImpl;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.LazyManipulator;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.internal.provisional.frameworkadmin.ConfigData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorImpl;
import org.eclipse.equinox.p2.engine.IProfile;
import org.osgi.util.tracker.ServiceTracker;

public class OneInstallPostConfigurePhase extends OnInstallOnlyPhase {

	private IClientBlueprintMeta blueprint;
	private P2Bridge bridge;

	public OneInstallPostConfigurePhase(int weight, IClientBlueprintMeta blueprint, P2Bridge bridge) {
		super("pulsePostConfigure", weight);
		this.blueprint = blueprint;
		this.bridge = bridge;
		
		// These values overwrite the parent's 1000 post-perform units with 100, so all progress
		// still belongs to the completion step.
		prePerformWork = 0;
		mainPerformWork = 0;
		postPerformWork = 100;
	}

	@Override
	protected IStatus completeOnInstall(IProgressMonitor monitor,
			IProfile profile, Map parameters) {
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		LazyManipulator manipulator = P2Accessor.EclipseTouchpoint_getManipulator(P2Provider.getAgent(), profile);
		ConfigData configData = manipulator.getConfigData();
		// The bridge receives the current config properties, and every entry it returns is written
		// back through setProperty, which overwrites keys that already exist.
		Properties props = bridge.getProfileConfigProperties(blueprint, profile, configData.getProperties(), false);
		// One work unit per property; the loop does not check for cancellation, so a cancel takes
		// effect only after every property is set.
		monitor.beginTask("Setting configuration properties", props.size());
		try {
			for ( Map.Entry<Object, Object> prop : props.entrySet() ) {
				configData.setProperty((String)prop.getKey(), (String)prop.getValue());
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
		
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		boolean hasSimelp = false;
		// The scan stops at the first bundle whose symbolic name is the simpleconfigurator.
		for ( BundleInfo bundle : configData.getBundles() ) {
			if ("org.eclipse.equinox.simpleconfigurator".equals(bundle.getSymbolicName())) {
				hasSimelp = true;
				break;
			}
		}
		if ( hasSimelp ) {
		    Manipulator mim = P2Accessor.LazyManipulator_getManipulator(manipulator);
		    if (mim instanceof EquinoxManipulatorImpl) {
		    	EquinoxManipulatorImpl equinoxManipulator = (EquinoxManipulatorImpl)mim;
		    	
		    	ConfiguratorManipulator configManipulator = P2Accessor.EquinoxManipulatorImpl_getConfiguratorManipulator(equinoxManipulator);
		    	// Only a SimpleConfiguratorManipulatorImpl is replaced, but the new tracker below
		    	// is installed whatever the configurator manipulator is.
		    	if (configManipulator instanceof SimpleConfiguratorManipulatorImpl) {
		    		P2Accessor.EquinoxManipulatorImpl_setConfiguratorManipulator(equinoxManipulator, wrapSimpleConfiguratorManipulator((SimpleConfiguratorManipulatorImpl) configManipulator));
		    	}
		    	
				// The tracker is set on the manipulator before it is opened; open(false) tracks
				// only services whose class is compatible with this bundle's context.
				ServiceTracker cmTracker = new ServiceTrackerWithSorting(CommonExecActivator.getContext(), ConfiguratorManipulator.class.getName(), null);
				P2Accessor.EquinoxManipulatorImpl_setCmTracker(equinoxManipulator, cmTracker);
				cmTracker.open(false);
		    }
		}
		
		// OK is also returned when no simpleconfigurator bundle is present or the manipulator is
		// not an EquinoxManipulatorImpl, and in those cases only the properties are changed.
		return Status.OK_STATUS;
	}

	private ConfiguratorManipulator wrapSimpleConfiguratorManipulator(
			SimpleConfiguratorManipulatorImpl configManipulator) {
		// the given manipulator is not used; a new wrapper is returned
		return new SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper();
	}
}
