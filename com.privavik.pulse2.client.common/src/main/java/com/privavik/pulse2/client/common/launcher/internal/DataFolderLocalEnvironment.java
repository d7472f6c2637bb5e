package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The local environment of a client whose state is all in its data folder: besides what the
 * default environment keeps there (client properties, licences, profiles and caches), the saved
 * credentials and last login, which the default keeps in the platform's keyring, are in
 * credentials.properties of the configuration folder, readable by the user only.
 */
public class DataFolderLocalEnvironment extends DefaultLocalEnvironment {

	private static final String CREDENTIALS_FILE_NAME = "credentials.properties"; //$NON-NLS-1$

	public DataFolderLocalEnvironment(URI serverUrl) throws IOException {
		super(serverUrl);
	}

	private File getCredentialsFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), CREDENTIALS_FILE_NAME);
	}

	@Override
	protected Map getKeyringProperties() {
		File file = getCredentialsFile();
		if (!file.exists())
			return null;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Logger.getLogger(DataFolderLocalEnvironment.class.getName()).log(Level.SEVERE, "Could not read " + file, e); //$NON-NLS-1$
			return null;
		}
		return new HashMap<Object, Object>(properties);
	}

	@Override
	protected void storeKeyringProperties(Map authInfoMap, String id) {
		Properties properties = new SortedProperties();
		properties.putAll(authInfoMap);
		File file = getCredentialsFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			if (file.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) //$NON-NLS-1$
				Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
			properties.store(out, null);
		} catch (IOException e) {
			Logger.getLogger(DataFolderLocalEnvironment.class.getName()).log(Level.SEVERE, "Could not save " + id, e); //$NON-NLS-1$
		}
	}
}
