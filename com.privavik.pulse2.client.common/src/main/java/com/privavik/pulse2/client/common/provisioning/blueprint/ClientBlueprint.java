/*
 * Holds one blueprint on this client: its editable definition, a copy of the definition last
 * installed, and whether the server still knows it. Requirement edits go through checkModifiable,
 * so only PERSONAL and DYNAMIC can change, and no scope can change once the blueprint is orphaned.
 * Install location and state are not held in fields. Each call reads them again from the
 * ClientBlueprintRegistry file keyed by the primary ID. State reaches disk only when persist or
 * markOrphanedFromServer runs. markApplied saves both the registry entry and the blueprint.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.internal.ClientBlueprintPropertyScope;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * A blueprint on this client: its current definition, the definition last installed, and where
 * it is installed (kept in the {@link ClientBlueprintRegistry}). Only the PERSONAL and DYNAMIC
 * scopes can be changed here; BASE and SHARED come from the server.
 */
public class ClientBlueprint implements IClientBlueprintMeta {

	private static final Logger logger = Logger.getLogger(ClientBlueprint.class.getName());

	/**
	 * Always the pending-deltas wrapper made in the constructor or in updateToNewerDefinition,
	 * never the raw snapshot passed in.
	 */
	private ClientBlueprintSnapshot definition;
	/**
	 * Null until a definition has been installed; getInstalledMeta throws while it is null, and
	 * getInstalledSnapshot returns the null.
	 */
	private ClientBlueprintSnapshot installedMeta;
	/**
	 * Once true, isScopeModifiable returns false for every scope and updateToNewerDefinition
	 * throws.
	 */
	private boolean orphaned;

	public ClientBlueprint(ClientBlueprintSnapshot definition) {
		this.definition = new ClientBlueprintPendingDeltas(definition);
	}

	public ClientBlueprint(ClientBlueprintSnapshot definition, ClientBlueprintSnapshot installedMeta, boolean orphaned) {
		// Chains to the one-argument constructor so the definition is wrapped the same way when
		// the blueprint is restored with its installed copy and orphan flag.
		this(definition);
		this.installedMeta = installedMeta;
		this.orphaned = orphaned;
	}

	public ClientBlueprintSnapshot getDefinition() {
		return definition;
	}

	public String getPrimaryID() {
		return definition.getPrimaryID();
	}

	public int getRealmID() {
		return definition.getRealmID();
	}

	public int getUserID() {
		return definition.getUserID();
	}

	public String getCatalogUID() {
		return definition.getCatalogUID();
	}

	public Version getOmniVersion() {
		return definition.getOmniVersion();
	}

	public String getTargetEnvironment() {
		return definition.getTargetEnvironment();
	}

	public void setTargetEnvironment(String targetEnvironment) {
		definition.setTargetEnvironment(targetEnvironment);
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return definition.getRequirementsByScope(scope);
	}

	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeDynamic) {
		return definition.getMergedRequirements(includeDynamic);
	}

	public <T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> kind) {
		return definition.getMergedRequirement(kind);
	}

	public ClientBlueprintBranding getBranding() {
		return definition.getBranding();
	}

	public void setPersonalTitle(String title) {
		definition.setPersonalTitle(title);
	}

	/**
	 * @return whether requirements of the scope can be changed on this client
	 */
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		// Example: PERSONAL on a blueprint that is not orphaned gives true, BASE gives false, and
		// any scope gives false once orphaned.
		return !orphaned && (scope == ClientBlueprintRequirementScope.PERSONAL || scope == ClientBlueprintRequirementScope.DYNAMIC);
	}

	private void checkModifiable(ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
		if (!isScopeModifiable(scope))
			throw new UnmodifiableScopeException("The " + scope + " scope cannot be changed on the client"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		// Checks run in a fixed order, scope first, then completeness, then duplicates. An
		// orphaned or server-owned scope is therefore reported even when the requirement itself is
		// also invalid.
		checkModifiable(scope);
		if (!requirement.isComplete())
			throw new InvalidRequirementException("Incomplete requirement " + requirement); //$NON-NLS-1$
		// A duplicate means an equivalent requirement, not an equal one, and only within the same
		// scope. The same requirement may sit in PERSONAL and DYNAMIC at once.
		for (ClientBlueprintRequirement existing : getRequirementsByScope(scope))
			if (existing.equivalent(requirement))
				throw new ConflictingRequirementsException(requirement + " is already in the " + scope + " scope"); //$NON-NLS-1$ //$NON-NLS-2$
		// The requirement is added to the set returned for the scope, the same call the duplicate
		// check read from.
		getRequirementsByScope(scope).add(requirement);
	}

	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkModifiable(scope);
		// Every requirement equivalent to the argument is removed; if none matches, nothing
		// changes and no error is raised.
		getRequirementsByScope(scope).removeIf(existing -> existing.equivalent(requirement));
	}

	/**
	 * Takes the BASE and SHARED requirements and version of a newer definition from the server,
	 * keeping the user's own.
	 * @throws UnmodifiableScopeException when this blueprint is no longer on the server
	 */
	public void updateToNewerDefinition(ClientBlueprintSnapshot newer) throws UnmodifiableScopeException {
		if (orphaned)
			throw new UnmodifiableScopeException("Blueprint " + getPrimaryID() + " is orphaned from the server"); //$NON-NLS-1$ //$NON-NLS-2$
		// The newer snapshot brings the BASE and SHARED scopes and version. The loop then replaces
		// its PERSONAL and DYNAMIC sets with the user's current ones, dropping whatever the server
		// sent for those scopes.
		ClientBlueprintPendingDeltas updated = new ClientBlueprintPendingDeltas(newer);
		for (ClientBlueprintRequirementScope scope : new ClientBlueprintRequirementScope[] { ClientBlueprintRequirementScope.PERSONAL, ClientBlueprintRequirementScope.DYNAMIC }) {
			updated.getRequirementsByScope(scope).clear();
			updated.getRequirementsByScope(scope).addAll(definition.getRequirementsByScope(scope));
		}
		// The server's target environment wins when it has one; only a null one falls back to the
		// current value.
		if (updated.getTargetEnvironment() == null)
			updated.setTargetEnvironment(definition.getTargetEnvironment());
		// Only the in-memory definition is replaced; the stored blueprint changes only when
		// persist is called afterwards.
		definition = updated;
	}

	public PropertyScope getPropertyScope() {
		return new ClientBlueprintPropertyScope(this);
	}

	public IProfile getProfile() {
		// Reads the registry file on every call. A blueprint without a recorded profile ID, or a
		// client without the p2 profile registry service, gives null.
		String profileID = ClientBlueprintRegistry.loadEntryFor(this).profileID;
		if (profileID == null)
			return null;
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		return registry == null ? null : registry.getProfile(profileID);
	}

	public boolean isInstalled() {
		// An unreadable registry file reads as UNKNOWN, so it counts as not installed.
		return ClientBlueprintRegistry.loadEntryFor(this).installed == ClientBlueprintRegistry.ClientBlueprintInstallState.INSTALLED;
	}

	/**
	 * @return the definition last installed
	 * @throws FileNotFoundException when the blueprint was never installed
	 */
	public IClientBlueprintMeta getInstalledMeta() throws IOException {
		if (installedMeta == null)
			throw new FileNotFoundException("Blueprint " + getPrimaryID() + " is not installed"); //$NON-NLS-1$ //$NON-NLS-2$
		return installedMeta;
	}

	/**
	 * @return the definition last installed, or null
	 */
	public ClientBlueprintSnapshot getInstalledSnapshot() {
		return installedMeta;
	}

	/**
	 * Records that a definition is now installed in a profile.
	 */
	public IStatus markApplied(IClientBlueprintMeta applied, IProfile profile, IProgressMonitor monitor, boolean force) {
		// The applied definition is copied into a new snapshot, so later edits to the live
		// definition do not alter the installed copy. Any other kind of meta leaves installedMeta
		// as it was.
		if (applied instanceof ClientBlueprintSnapshot)
			installedMeta = new ClientBlueprintSnapshot((ClientBlueprintSnapshot) applied);
		else if (applied instanceof ClientBlueprint)
			installedMeta = new ClientBlueprintSnapshot(((ClientBlueprint) applied).definition);
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(this);
		entry.profileID = profile.getProfileId();
		entry.installationFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.INSTALLED;
		// The registry entry is saved first. Only its IOException yields the ERROR status, because
		// persist logs its own failures and returns normally.
		try {
			entry.save();
			persist(monitor);
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not record the installation of " + getPrimaryID(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void markOrphanedFromServer() {
		// Set before persisting, so the saved blueprint records the orphan state.
		orphaned = true;
		persist(null);
	}

	public boolean isOrphanedFromServer() {
		return orphaned;
	}

	/**
	 * @return whether the blueprint can be installed on this operating system
	 */
	public boolean isApplicable() {
		String target = getTargetEnvironment();
		// The target must begin with the OS name and a dot. With Platform.getOS() returning linux,
		// linux.gtk.x86_64 matches and win32.win32.x86_64 does not; a null target matches any OS.
		return target == null || target.startsWith(Platform.getOS() + '.');
	}

	/**
	 * @return whether this blueprint is the product running now
	 */
	public boolean isThisInstance() {
		// When the system property is unset, equals(null) gives false.
		return getPrimaryID().equals(System.getProperty("com.privavik.pulse.client.blueprint.id")); //$NON-NLS-1$
	}

	/**
	 * Saves the blueprint; a failure is logged.
	 */
	public void persist(IProgressMonitor monitor) {
		try {
			ClientBlueprintServices.save(this, definition, installedMeta, orphaned);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not save blueprint " + getPrimaryID(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the stored blueprint, and with its registry entry if asked.
	 */
	public void delete(boolean withRegistryEntry, IProgressMonitor monitor) {
		// The stored blueprint is always removed. The registry file is removed only on request, so
		// the install location can be kept.
		ClientBlueprintServices.delete(this);
		if (withRegistryEntry)
			ClientBlueprintRegistry.deleteEntryFor(this);
	}

	public void logToAudit(String message) {
		logToAudit(message, new Object[0]);
	}

	/**
	 * Appends a line to the audit log of the blueprints.
	 */
	public void logToAudit(String message, Object[] arguments) {
		// All blueprints share one audit file, and each line is prefixed with the time and the
		// blueprint's primary ID.
		File log = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/audit.log"); //$NON-NLS-1$
		log.getParentFile().mkdirs();
		try (Writer w = new FileWriter(log, true)) {
			// The message is a MessageFormat pattern, so {0}-style placeholders take the arguments
			// and single quotes have to be doubled to appear.
			w.write(new Date() + " " + getPrimaryID() + ": " + MessageFormat.format(message, arguments) + System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not write the audit log", e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is the primary ID alone: two instances with different definitions but the same
		// ID are equal and hash alike.
		return obj instanceof ClientBlueprint && getPrimaryID().equals(((ClientBlueprint) obj).getPrimaryID());
	}

	@Override
	public int hashCode() {
		return getPrimaryID().hashCode();
	}
}
