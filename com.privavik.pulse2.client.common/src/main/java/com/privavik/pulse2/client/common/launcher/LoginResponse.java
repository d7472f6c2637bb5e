/*
 * Turns the server's reply to a login action into a value object holding the user, the server
 * clock offset, the default realm, and the invite and direct-launch blueprints with their initial
 * extra software IDs. fromLoginActionResponse reads the reply's attributes and child elements and
 * builds the response with empty ID sets. It then fills those same sets in place through
 * getClientBlueprintID, so the getters see entries added after construction. Blueprints are
 * fetched through retrieveBlueprintWithRetries and getClientBlueprint, and for a direct launch a
 * system property may replace the direct set.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.ClientEnvironmentServicesInternal;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class LoginResponse {
	/**
	 * Property value meaning the override is set but selects no software;
	 * readOverriddenSoftwareIDs then returns an empty set, which empties the direct initial set.
	 */
	private static final String NO_INITIAL_EXTRA_SOFTWARE = "-none-";

	private final IStatus status;

	private ClientBlueprint directLaunchBlueprint;
	private ClientBlueprint inviteBlueprint;

	private LauncherUser user;

	/**
	 * Milliseconds added to the local clock to get server time; 0 when the reply has no
	 * time_offset attribute.
	 */
	private final long serverTimeOffset;
	/**
	 * Stays -1 when the defaultrealm attribute is missing or not numeric.
	 */
	private final int initialRealmId;

	/**
	 * These sets are shared with fromLoginActionResponse, which fills them and may clear them
	 * after construction; the getters return these same instances.
	 */
	private final Set<Integer> directInitialSoftwareIds, inviteInitialSoftwareIds;
	/**
	 * IDs as read from the reply, before any timestamp suffix that getClientBlueprint adds;
	 * directLaunchBlueprintID stays null unless directLaunch was requested.
	 */
	private String directLaunchBlueprintID, inviteBlueprintID;

	public LoginResponse(IStatus status, LauncherUser user, ClientBlueprint directLaunchBlueprint,
	ClientBlueprint inviteBlueprint, long serverTimeOffset, int initialRealmId, Set<Integer> directInitialSoftwareIds,
	Set<Integer> inviteInitialSoftwareIds) {
		this.status = status;
		this.user = user;
		this.directLaunchBlueprint = directLaunchBlueprint;
		this.inviteBlueprint = inviteBlueprint;
		this.serverTimeOffset = serverTimeOffset;
		this.initialRealmId = initialRealmId;
		this.directInitialSoftwareIds = directInitialSoftwareIds;
		this.inviteInitialSoftwareIds = inviteInitialSoftwareIds;
	}

	public static LoginResponse fromLoginActionResponse(MaynstallActionResponse activeResponse, boolean directLaunch)
	throws Exception {
		// Always fetches the blueprints.
		return fromLoginActionResponse(activeResponse, directLaunch, true);
	}

	/**
	 * With retrieveBlueprint false only the IDs and initial software sets are read, and both
	 * blueprint fields stay null.
	 */
	public static LoginResponse fromLoginActionResponse(MaynstallActionResponse activeResponse, boolean directLaunch,
	boolean retrieveBlueprint) throws Exception {
		// Any error reply is reported as bad credentials, whatever its cause.
		if (activeResponse.isError()) {
			throw new LoginException("User name or password is incorrect.");
		}

		Element responseData = activeResponse.getResponseData();
		long timeOffset = 0L;
		if (responseData.hasAttribute("time_offset"))
			timeOffset = Long.parseLong(responseData.getAttribute("time_offset"));

		// Under DOM rules a missing attribute reads as an empty string, so it also fails parsing,
		// logs a warning and keeps -1.
		int initialRealmId = -1;
		try {
			initialRealmId = Integer.parseInt(responseData.getAttribute("defaultrealm"));
		} catch (NumberFormatException ne) {
			Logger.getLogger(LoginResponse.class.getName()).log(Level.WARNING,
			"Expected numeric realm ID to be returned from server", ne);
		}

		Element userElement = MaynstallElements.findFirstChild(responseData, "user");
		LauncherUser user = null;
		if (userElement != null) {
			user = LauncherUser.fromElement(userElement);
			// Parsing the user also records the email attribute globally as the logged-in user.
			ClientEnvironmentServicesInternal.setLoggedInUser(userElement.getAttribute("email"));
		}

		Set<Integer> initialDirectSoftwareIds = new HashSet<Integer>();
		Set<Integer> initialInviteSoftwareIds = new HashSet<Integer>();

		LoginResponse response = new LoginResponse(Status.OK_STATUS, user, null, null, timeOffset, initialRealmId,
		initialDirectSoftwareIds, initialInviteSoftwareIds);

		// The invite blueprint is resolved for every login, the direct-launch one only when
		// directLaunch is true.
		response.inviteBlueprintID = response.getClientBlueprintID(responseData, "invite_blueprint",
		initialInviteSoftwareIds);

		if (retrieveBlueprint && response.inviteBlueprintID != null) {
			response.inviteBlueprint = response.retrieveBlueprintWithRetries(response.inviteBlueprintID);
		}

		if (directLaunch) {
			response.directLaunchBlueprintID = response.getClientBlueprintID(responseData, "direct_launch_blueprint",
			initialDirectSoftwareIds);
			if (retrieveBlueprint && response.directLaunchBlueprintID != null) {
				response.directLaunchBlueprint = response.retrieveBlueprintWithRetries(response.directLaunchBlueprintID);
				// see if we have extra software overrides coming from the property
				// 'com.privavik.pulse.installer.initial.extra.software.override'
				if (response.directLaunchBlueprint != null) {
					// The override is applied only after the direct blueprint is fetched, because
					// software IDs are looked up in that blueprint's catalog; a null result means
					// no override, and the server's IDs stay.
					Set<Integer> overrideExtraSoftwareIDs = readOverriddenSoftwareIDs(ClientCatalogServices
					.getCatalogForBlueprint(response.directLaunchBlueprint));
					if (overrideExtraSoftwareIDs != null) {
						// Cleared and refilled in place rather than replaced, since the response
						// holds this set instance.
						initialDirectSoftwareIds.clear();
						initialDirectSoftwareIds.addAll(overrideExtraSoftwareIDs);
					}
				}
			}
		}
		return response;
	}

	/**
	 * detects if we have a defined initial extra software set coming from the
	 * system property: "com.privavik.pulse.installer.initial.extra.software.override"
	 * 
	 * @param catalog
	 *        the catalog
	 * @return the set of extra software ids, or null if the property is not set
	 */
	private static Set<Integer> readOverriddenSoftwareIDs(ClientCatalog catalog) {
		String extraSoftwareStatement = System.getProperty(
		"com.privavik.pulse.installer.initial.extra.software.override", null);
		if (extraSoftwareStatement == null || extraSoftwareStatement.trim().length() == 0)
			return null;
		if (NO_INITIAL_EXTRA_SOFTWARE.equals(extraSoftwareStatement))
			return new HashSet<Integer>();
		// For example "a::b" gives two catalog lookups, and the result holds the numeric IDs of
		// both entries; parts are not trimmed.
		String[] parts = extraSoftwareStatement.split("::"); // $NON-NLS-1$
		Set<Integer> toReturn = new HashSet<Integer>();
		try {
			for (int i = 0; i < parts.length; i++) {
				ClientCatalogSoftware software = catalog.getSoftwareBySoftwareID(parts[i]);
				if (software == null) {
					throw new IllegalArgumentException("software " + parts[i] + " not found");
				}
				toReturn.add(software.getID());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
			"com.privavik.pulse.installer.initial.extra.software.override is invalid: " + extraSoftwareStatement, e);
		}
		return toReturn;
	}

	/**
	 * Reads the id attribute of the blueprint child of the named wrapper element and returns null
	 * when the wrapper is absent. Each positive numeric initial_extra_software id is added to the
	 * given set. Non-numeric IDs are logged and skipped, and zero or negative values are dropped,
	 * so for IDs 12, x and 0 only 12 is added.
	 */
	@SuppressWarnings("unchecked")
	private String getClientBlueprintID(Element responseData, String blueprintElementName,
	Set<Integer> initialSoftwareIds) {
		String blueprintID = null;
		Element clientBlueprintWrapper = MaynstallElements.findFirstChild(responseData, blueprintElementName);
		if (clientBlueprintWrapper != null) {
			Element clientBlueprintElement = MaynstallElements.findFirstChild(clientBlueprintWrapper, "blueprint");
			blueprintID = clientBlueprintElement.getAttribute("id");

			if (blueprintID != null) {
				MaynstallElements initialExtraSoftwareElements = MaynstallElements.findChildren(clientBlueprintElement,
				"initial_extra_software");
				if (initialExtraSoftwareElements.getLength() > 0) {

					for (Iterator<Element> itr2 = initialExtraSoftwareElements.iterator(); itr2.hasNext();) {
						Element initialExtraSoftwareElement = itr2.next();
						String softwareIdString = initialExtraSoftwareElement.getAttribute("id");
						int softwareId = -1;
						try {
							softwareId = Integer.parseInt(softwareIdString);
						} catch (NumberFormatException nef) {
							Logger.getLogger(LoginResponse.class.getName()).log(Level.SEVERE,
							"Illegal extra software id {0}", softwareIdString);
						}
						if (softwareId > 0)
							initialSoftwareIds.add(softwareId);
					}
				}
			}
		}
		return blueprintID;
	}

	/**
	 * Tries up to three times: attempts one and two ask for SERVERPREFERRED freshness, the third
	 * asks for SERVERREQUIRED, and a third failure is rethrown. It waits 1000 ms after the first
	 * failure and 2000 ms after the second; an interrupt only cuts a wait short.
	 */
	private ClientBlueprint retrieveBlueprintWithRetries(String blueprintID) throws Exception {
		int count = 0;
		while (true) {
			count++;
			try {
				return getClientBlueprint(blueprintID,
				count == 3 ? ClientBlueprintFreshness.SERVERREQUIRED : ClientBlueprintFreshness.SERVERPREFERRED);
			} catch (Exception e) {
				if (count == 3)
					throw e;
				try {
					Thread.sleep(1000 * count);
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}
	}

	@SuppressWarnings("restriction")
	private ClientBlueprint getClientBlueprint(String globalID, ClientBlueprintFreshness freshness) throws Exception {
		// append a timestamp to short "rb-" IDs
		if (globalID.startsWith("rb-") && globalID.split("-").length == 2) {
			// For example "rb-42" splits into two parts and becomes "rb-42-" plus the current
			// millis, while "rb-42-7" has three parts and is left as it is. Only the parameter
			// changes, so the stored ID keeps its short form.
			globalID += "-" + System.currentTimeMillis();
		}
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(globalID, freshness, new NullProgressMonitor());
		return blueprint;
	}

	public IStatus getStatus() {
		return status;
	}

	/**
	 * Returns the ID without any timestamp suffix, or null when directLaunch was false or the
	 * reply had no direct_launch_blueprint.
	 */
	public String getDirectLaunchBlueprintOriginalID() {
		return directLaunchBlueprintID;
	}

	public ClientBlueprint getDirectLaunchBlueprint() {
		return directLaunchBlueprint;
	}

	public ClientBlueprint getInviteBlueprint() {
		return inviteBlueprint;
	}

	public LauncherUser getUser() {
		return user;
	}

	/**
	 * Local clock plus the offset; with an offset of 5000 the result is five seconds ahead of this
	 * machine.
	 */
	public Date getCurrentServerTime() {
		return new Date(System.currentTimeMillis() + serverTimeOffset);
	}

	public long getServerTimeOffset() {
		return serverTimeOffset;
	}

	public int getInitialRealmId() {
		return initialRealmId;
	}

	public void setUser(LauncherUser user) {
		this.user = user;
	}

	public String getInviteBlueprintID() {
		return inviteBlueprintID;
	}

	public Set<Integer> getDirectInitialSoftwareIds() {
		return directInitialSoftwareIds;
	}

	public Set<Integer> getInviteInitialSoftwareIds() {
		return inviteInitialSoftwareIds;
	}
}
