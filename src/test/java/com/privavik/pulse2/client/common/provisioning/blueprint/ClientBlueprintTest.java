/*
 * Builds a blueprint from inline XML with requirements in the BASE, SHARED and PERSONAL scopes. It
 * checks that a narrower scope's value wins for each key and that keys missing there fall back to
 * wider scopes. It also checks which scopes accept new requirements.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class ClientBlueprintTest {

	/**
	 * Wraps the given requirement elements in a blueprint root with a fixed id, realm, user and
	 * version, parsed with the JDK's DOM parser.
	 */
	private static ClientBlueprint blueprint(String requirements) throws Exception {
		String xml = "<blueprint id='bp-2' realm='4' user='7' version='1.0.0'>" + requirements + "</blueprint>";
		return new ClientBlueprint(new ClientBlueprintSnapshot(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), 0));
	}

	@Test
	void narrowerScopesOverrideWiderOnesAndOnlyTheUsersScopesChange() throws Exception {
		ClientBlueprint bp = blueprint("<requirement scope='BASE' type='properties'><property name='a' value='base'/><property name='b' value='base'/></requirement>"
				+ "<requirement scope='PERSONAL' type='properties'><property name='b' value='personal'/></requirement>"
				+ "<requirement scope='BASE' type='branding' title='Base title' shortcut-name='Base'/>"
				+ "<requirement scope='PERSONAL' type='branding' title='My title'/>"
				+ "<requirement scope='BASE' type='pulse-version' range='[2.0.0,3.0.0)'/>"
				+ "<requirement scope='SHARED' type='pulse-version' range='[4.0.0,5.0.0)'/>");

		// Property a exists only in BASE, so the merge keeps base. Property b is overridden by
		// PERSONAL and is read through the blueprint's property scope.
		assertEquals("base", bp.getMergedRequirement(ClientBlueprintProperties.class).getProperty("a"));
		assertEquals("personal", DelegatingPropertyService.getInstance().getStringProperty("b", bp.getPropertyScope(), null));
		// The title comes from PERSONAL, while the shortcut name, set only in BASE, falls back to
		// that scope.
		assertEquals("My title", bp.getBranding().getTitle());
		assertEquals("Base", bp.getBranding().getShortcutName());
		// ranges without a common version merge to none
		assertEquals(null, bp.getMergedRequirement(ClientBlueprintRequiredPulseVersion.class).getOmniRange());

		// A site with a URI is a valid requirement. BASE refuses it as unmodifiable, PERSONAL
		// takes it once, and adding the same site again conflicts. A site without a URI is
		// invalid, so PERSONAL ends with exactly one site.
		ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
		site.setUpdateSiteURI(URI.create("http://example.org/site"));
		assertThrows(UnmodifiableScopeException.class, () -> bp.addRequirement(ClientBlueprintRequirementScope.BASE, site));
		bp.addRequirement(ClientBlueprintRequirementScope.PERSONAL, site);
		assertThrows(ConflictingRequirementsException.class, () -> bp.addRequirement(ClientBlueprintRequirementScope.PERSONAL, site));
		assertThrows(InvalidRequirementException.class, () -> bp.addRequirement(ClientBlueprintRequirementScope.PERSONAL, new ClientBlueprintUpdateSite()));
		assertEquals(1, bp.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).stream().filter(r -> r instanceof ClientBlueprintUpdateSite).count());
	}
}
