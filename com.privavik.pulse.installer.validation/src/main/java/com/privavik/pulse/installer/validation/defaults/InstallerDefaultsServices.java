package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.IKeyedValueProvider;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The default sequences and configuration shipped in the installer meta bundle, a folder or a
 * jar that holds sequences.xml, configuration.xml and further sequences-*.xml files at its root.
 */
public class InstallerDefaultsServices implements IKeyedValueProvider {

	private final File bundle;

	private InstallerDefaultsServices(File bundle) {
		this.bundle = bundle;
	}

	public static InstallerDefaultsServices getDefaultsFor(File installerMetaBundle) {
		return new InstallerDefaultsServices(installerMetaBundle);
	}

	public IInstallerMeta getSequencesMeta() throws ModelParserException, IOException {
		return getSecondarySequencesMeta("sequences.xml");
	}

	public IInstallerMeta getConfigurationMeta() throws ModelParserException, IOException {
		return getSecondarySequencesMeta("configuration.xml");
	}

	/**
	 * The named document of the bundle, or null when the bundle has none.
	 */
	public IInstallerMeta getSecondarySequencesMeta(String name) throws ModelParserException, IOException {
		URL url = entry(name);
		try {
			url.openStream().close();
		} catch (FileNotFoundException e) {
			return null;
		}
		return ValidatedModelMarshaller.getInstance().unmarshalMeta(url, this);
	}

	private URL entry(String path) throws IOException {
		path = path.replace('\\', '/');
		if (bundle.isDirectory()) {
			return new File(bundle, path).toURI().toURL();
		}
		return new URL("jar:" + bundle.toURI() + "!/" + path);
	}

	@Override
	public InputStream getResourceInputStream(String path) throws IOException {
		return entry(path).openStream();
	}

	@Override
	public boolean isDefault() {
		return true;
	}
}
