package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * The installer metadata a product carries inside itself: the profile's "pulse.onemeta." unit,
 * installed as a bundle folder that holds installer.instance.xml and the resources it names.
 * It gives the installer instance and its configuration (texts and images) between open and
 * close.
 */
public class InProductOneMetaProvider {

	public static final String ONE_META_PREFIX = "pulse.onemeta."; //$NON-NLS-1$
	public static final String INSTANCE_FILE = "installer.instance.xml"; //$NON-NLS-1$

	private final IProfile profile;
	private final Class<?> consumer;
	private MInstallerInstance instance;
	private IConfigurationContext configuration;

	/**
	 * @param consumer the class that reads the metadata, for the log
	 */
	public InProductOneMetaProvider(IProfile profile, Class<?> consumer) {
		this.profile = profile;
		this.consumer = consumer;
	}

	private File getMetaFolder() {
		for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toUnmodifiableSet()) {
			if (iu.getId().startsWith(ONE_META_PREFIX)) {
				String install = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
				return new File(new File(install, "plugins"), iu.getId() + '_' + iu.getVersion()); //$NON-NLS-1$
			}
		}
		return null;
	}

	public boolean hasOneMeta() {
		File folder = getMetaFolder();
		return folder != null && new File(folder, INSTANCE_FILE).isFile();
	}

	public void open() throws Exception {
		File folder = getMetaFolder();
		Logger.getLogger(InProductOneMetaProvider.class.getName()).fine("Installer metadata for " + consumer.getSimpleName() + " from " + folder); //$NON-NLS-1$ //$NON-NLS-2$
		instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(new File(folder, INSTANCE_FILE));
		configuration = ConfigurationContextImpl.fromModel(instance, folder);
	}

	public void close() {
		instance = null;
		configuration = null;
	}

	public IConfigurationContext getConfigurationContext() {
		return configuration;
	}

	public IInstallerInstanceContext getInstallerInstanceContext() {
		return new InstanceContext();
	}

	private class InstanceContext extends TypedContext implements IInstallerInstanceContext {
		public MInstallerInstance getInstallerInstance() {
			return instance;
		}

		public void setInstallerInstance(MInstallerInstance newInstance) {
			instance = newInstance;
		}
	}
}
