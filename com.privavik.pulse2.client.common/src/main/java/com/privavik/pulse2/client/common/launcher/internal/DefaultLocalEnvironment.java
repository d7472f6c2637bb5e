/*
 * Keeps the launcher's per-user login state and picks default install locations. The email,
 * password, last user id, anonymous flag and a salted login digest are string entries in one map
 * in the Eclipse platform authorization store. That map is keyed by the server URL, the keyring
 * realm and the "Basic" scheme. Each setter reads the whole map, changes one entry and writes the
 * whole map back. The last login approach lives in the client properties instead and is persisted
 * at once. The remaining methods choose profile and cache directories from platform paths,
 * property settings and, on Mac OS, the Applications folders.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.ILicenseLibrary;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * Environment that uses the different services of the OS to implement local
 * store
 */
public class DefaultLocalEnvironment implements ILocalEnvironment {

	/**
	 * Together with serverURL and getKeyringRealm this forms the store key, so reads and writes
	 * must use the same three values or saved entries are not found.
	 */
	private static final String PULSE_AUTH_SCHEME = "Basic"; //$NON-NLS-1$
	private static final String LICENSE_LIBRARY_FILE_NAME = "licenses.properties"; //$NON-NLS-1$
	private static final String PROP_LAST_LOGIN_APPROACH = "login.last.approach"; //$NON-NLS-1$
	private static final String SECURE_PROP_LAST_LOGIN_DIGEST = "login.last.digest"; //$NON-NLS-1$
	private static final String SECURE_PROP_PASSWORD = "user.password"; //$NON-NLS-1$
	private static final String SECURE_PROP_EMAIL_ADDRESS = "user.emailAddress"; //$NON-NLS-1$
	private static final String SECURE_PROP_LAST_LOGIN_USER_ID = "user.id"; //$NON-NLS-1$
	private static final String SECURE_PROP_ANONYMOUS = "user.anonymous";
	/**
	 * Placed between the email and the password before hashing, so an input of email "a@b" and
	 * password "x" hashes the string "a@b" followed by SALT and then "x".
	 */
	private static final String SALT = ":rbtwjzja:";

	/**
	 * Backed by licenses.properties in the configuration directory; created once in the
	 * constructor.
	 */
	protected LicenseLibrary licenseLibrary;

	private final URL serverURL;

	/**
	 * The URI is converted first, and a malformed one fails here as an IOException. The
	 * configuration directory is then created before the license library is given a file inside
	 * it.
	 */
	public DefaultLocalEnvironment(URI serverUrl) throws IOException {
		this.serverURL = URIUtil.toURL(serverUrl);
		createInstallationDirectory();
		licenseLibrary = new LicenseLibrary(new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				LICENSE_LIBRARY_FILE_NAME));
	}

	/**
	 * mkdirs also creates missing parents and does nothing when the directory already exists.
	 */
	protected void createInstallationDirectory() {
		PulseClientPaths.getInstance().getConfigurationDirectory().mkdirs();
	}

	/**
	 * True only when both the password and email entries exist; an empty string still counts as
	 * present.
	 */
	public boolean hasSavedCredentials() {
		Map keyringProperties = getKeyringProperties();
		if (keyringProperties == null)
			return false;
		Object password = keyringProperties.get(SECURE_PROP_PASSWORD);
		Object email = keyringProperties.get(SECURE_PROP_EMAIL_ADDRESS);
		if (password != null && email != null)
			return true;
		return false;
	}

	public void setEmailAddress(String emailAddress) {
		setKeyringProperty(SECURE_PROP_EMAIL_ADDRESS, emailAddress);
	}

	public void setPassword(String password) {
		setKeyringProperty(SECURE_PROP_PASSWORD, password);
	}

	/**
	 * Null arguments become empty strings, so null and "" give the same digest. The digest is
	 * stored as lowercase hex with no leading zeros, because BigInteger.toString(16) drops them.
	 */
	public void setLastLoginDigest(String emailAddress, String password) {
		if (emailAddress == null)
			emailAddress = "";
		if (password == null)
			password = "";
		BigInteger digest = calculateDigest(emailAddress + SALT + password);
		setKeyringProperty(SECURE_PROP_LAST_LOGIN_DIGEST, digest.toString(16));
	}

	/**
	 * Returns false when no digest was stored. Otherwise it recomputes the digest exactly as
	 * setLastLoginDigest does and compares the hex strings, so the dropped leading zeros are the
	 * same on both sides.
	 */
	public boolean matchesLastLoginDigest(String emailAddress, String password) {
		String prehash = getKeyringProperty(SECURE_PROP_LAST_LOGIN_DIGEST);
		if (prehash == null || prehash.length() == 0)
			return false;
		if (emailAddress == null)
			emailAddress = "";
		if (password == null)
			password = "";
		BigInteger digest = calculateDigest(emailAddress + SALT + password);
		String hash = digest.toString(16);
		return hash.equals(prehash);
	}

	/**
	 * Hashes the UTF-8 bytes with MD5. The signum of 1 keeps the number positive even when the
	 * first byte has its high bit set. Both algorithms are required on every Java platform, so the
	 * wrapped exceptions are not expected in practice.
	 */
	private BigInteger calculateDigest(String value) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(value.getBytes("UTF-8"));
			byte[] digest = m.digest();
			return new BigInteger(1, digest);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setLastLoginUserId(int lastLoginUserId) {
		setKeyringProperty(SECURE_PROP_LAST_LOGIN_USER_ID, Integer.toString(lastLoginUserId));
	}

	/**
	 * Integer.decode also accepts hex and octal forms, but setLastLoginUserId writes plain
	 * decimal. A missing or unparsable entry gives null in both cases.
	 */
	public Integer getLastLoginUserId() {
		String value = getKeyringProperty(SECURE_PROP_LAST_LOGIN_USER_ID);
		if (value == null)
			return null;
		try {
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setAnonymous(boolean anonymous) {
		setKeyringProperty(SECURE_PROP_ANONYMOUS, Boolean.toString(anonymous));
	}

	/**
	 * Only the exact lowercase "true" written by Boolean.toString counts; a missing entry or any
	 * other text gives false.
	 */
	public boolean isAnonymous() {
		String value = getKeyringProperty(SECURE_PROP_ANONYMOUS);
		return Boolean.TRUE.toString().equals(value);
	}

	public String getEmailAddress() {
		return getKeyringProperty(SECURE_PROP_EMAIL_ADDRESS);
	}

	public String getPassword() {
		return getKeyringProperty(SECURE_PROP_PASSWORD);
	}

	/**
	 * The entry is cast to String, so a value of another type in the map would throw
	 * ClassCastException.
	 */
	public String getKeyringProperty(String id) {
		final Map authInfoMap = getKeyringProperties();
		if (authInfoMap == null)
			return null;
		String value = (String) authInfoMap.get(id);
		return value;
	}

	/**
	 * Returns null when the store holds nothing for this URL, realm and scheme; callers treat that
	 * as "no entries".
	 */
	protected Map getKeyringProperties() {
		return Platform.getAuthorizationInfo(serverURL, getKeyringRealm(), PULSE_AUTH_SCHEME);
	}

	/**
	 * Overridable; the realm takes part in the key for both reads and writes.
	 */
	protected String getKeyringRealm() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * A null value removes the entry instead of storing null. When no map exists yet, a new one is
	 * started so the first write creates the entry.
	 */
	protected void setKeyringProperty(String id, String value) {
		Map authInfoMap = getKeyringProperties();
		if (authInfoMap == null)
			authInfoMap = new HashMap();
		if (value == null)
			authInfoMap.remove(id);
		else
			authInfoMap.put(id, value);
		storeKeyringProperties(authInfoMap, id);
	}

	/**
	 * Stores the keyring properties once the one named id is changed.
	 */
	protected void storeKeyringProperties(Map authInfoMap, String id) {
		// A failure is only logged and the caller is not told, so the change may be missing after
		// a restart.
		try {
			Platform.addAuthorizationInfo(serverURL, getKeyringRealm(), PULSE_AUTH_SCHEME, authInfoMap);
		} catch (CoreException e) {
			Logger l = Logger.getLogger(DefaultLocalEnvironment.class.getName());
			l.log(Level.SEVERE, "Could not save auth info for " + id, e);
		}
	}

	/**
	 * True both when no approach was recorded and when the stored name is not a valid constant,
	 * since getLastLoginApproach maps both cases to NEVER.
	 */
	public boolean isFirstLaunch() {
		if (getLastLoginApproach() == LastLoginApproach.NEVER)
			return true;
		return false;
	}

	public ILicenseLibrary getLicenseLibrary() {
		return licenseLibrary;
	}

	/**
	 * valueOf throws for an unknown name, and the catch-all turns that into NEVER as well.
	 */
	public LastLoginApproach getLastLoginApproach() {
		String type = PulseClientProperties.getProperty(PROP_LAST_LOGIN_APPROACH);
		if (type == null)
			return LastLoginApproach.NEVER;
		try {
			return LastLoginApproach.valueOf(type);
		} catch (Exception e) {
			return LastLoginApproach.NEVER;
		}
	}

	/**
	 * A null approach clears the property. Every call writes the properties out immediately.
	 */
	public void setLastLoginApproach(LastLoginApproach lastLoginApproach) {
		if (lastLoginApproach == null)
			PulseClientProperties.clearProperty(PROP_LAST_LOGIN_APPROACH);
		else
			PulseClientProperties.setProperty(PROP_LAST_LOGIN_APPROACH, lastLoginApproach.toString());
		PulseClientProperties.persist();
	}

	/**
	 * Return the default profiles directory regardless whether it exists or
	 * not.
	 * 
	 * @param blueprint
	 *            the blueprint for which the default directory should be found
	 * @return the default directory for installing profiles
	 */
	public File getDefaultProfilesDirectory(ClientBlueprint blueprint) {

		/*
		 * If Mac OS with coexistence enabled, profiles go into the Pulse
		 * Explorer base directory when coexistent, otherwise into the shortcut
		 * group folder under the Applications directory.
		 */
		if ("macosx".equals(Platform.getOS()) && isCoexistenceEnabledFor(blueprint)) {

			// A coexistent explorer keeps its profiles under its own base directory.
			if (PulseClientPaths.getInstance().isCoexistentPulseExplorer())
				return PulseClientPaths.getInstance().getBaseDirectory();
			else {
				/*
				 * we default to /Applications/Pulse unless it is read-only in
				 * which case we use ~/Applications
				 */
				File appDir = getWritableApplicationDir();

				// The group name comes from the blueprint's property scope and defaults to
				// "Pulse". For example, a writable /Applications with no override gives
				// /Applications/Pulse.
				String groupName = DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.common.default.shortcut.group", blueprint.getPropertyScope(),
						"Pulse");
				return new File(appDir, groupName);
			}
		}
		// Used on every other OS and on Mac OS when coexistence is off.
		return PulseClientPaths.getInstance().getProfilesBaseDirectory();

	}

	/**
	 * Defaults to true when the property is not set for the blueprint's scope.
	 */
	private boolean isCoexistenceEnabledFor(ClientBlueprint blueprint) {
		return DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.macosx.coexistence.enabled", blueprint.getPropertyScope(), true);
	}

	/**
	 * canWrite is also false when /Applications does not exist. The fallback under the user's home
	 * is returned without checking whether it exists or is writable.
	 */
	private File getWritableApplicationDir() {
		File appDir = new File("/Applications");
		if (appDir.canWrite())
			return appDir;
		// otherwise put Pulse into the user local folder.
		File homeDir = new File(System.getProperty("user.home"));
		appDir = new File(homeDir, "Applications");
		return appDir;
	}

	/**
	 * Return the default cache directory
	 * 
	 * @return the cache directory
	 */
	public File getDefaultCacheDirectory() {

		// It might be inherited via a previous installation
		File inherited = P2Bridge.getExistingCacheDirectory();
		// The order of preference is the inherited cache, then a previous location that is an
		// existing directory, then the standard cache base.
		if (inherited != null)
			return inherited;

		// check if we need to upgrade from a previously used cache location
		String previousLocation = PulseClientProperties
				.getProperty("com.privavik.pulse.client.previous.common.cache.location", null);
		// A previous location is skipped if the path no longer exists or is a plain file.
		if (previousLocation != null) {
			File previous = new File(previousLocation);
			if (previous.exists() && previous.isDirectory())
				return previous;
		}
		return PulseClientPaths.getInstance().getCacheBaseDirectory();
	}

	public File getDefaultProfileInstallDirectory(LauncherUser user, ClientBlueprint blueprint) {
		// check if we want to reuse the location for a repaired profile
		File repairDir = SessionServices.getDefaultDirectoryForRepairedBlueprint(blueprint.getPrimaryID());
		// A directory recorded for a repaired blueprint wins over creating a new unique path.
		if (repairDir != null)
			return repairDir;
		// we want to create a new directory
		return P2Bridge.makeUniquePath(getDefaultProfilesDirectory(blueprint), user, blueprint, false,
				isCoexistenceEnabledFor(blueprint));
	}

	/**
	 * Returns a new empty set on each call.
	 */
	public Set<URL> getLocalRepositories() {
		return new HashSet<URL>();
	}
}
