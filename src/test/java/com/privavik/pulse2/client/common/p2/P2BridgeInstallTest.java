/*
 * Writes a one-unit p2 repository to a temporary folder and has P2Bridge install it into a new
 * profile for user 7, optionally uninstalling and installing again. The work runs in Install
 * inside the framework that ClientBundleFramework.call starts; it gets the temporary folder, the
 * repository URI and the again flag from that call and returns its list. writeRepository runs
 * first so that the blueprint's site requirement names files that exist.
 */
package com.privavik.pulse2.client.common.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse2.client.common.ClientBundleFramework;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.internal.UninstallHandler;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Equinox with the p2, ECF and Felix SCR bundles of the test class path and the compiled
 * classes as the client common bundle, and has P2Bridge install a unit from a repository written
 * here into a new profile.
 */
class P2BridgeInstallTest {

	@Test
	void installsUnitFromRepositoryIntoNewProfile(@TempDir File tmp) throws Exception {
		File repo = writeRepository(new File(tmp, "repo"));
		// Expected are an OK status, a profile id joining user id 7 and blueprint id bp-test, the
		// single installed unit with its version, and true for its jar in the cache.
		assertEquals(Arrays.asList("OK", "com.poweredbypulse.profile-7-bp-test", "test.file 1.0.0", "true"),
				ClientBundleFramework.call(tmp, Install.class, tmp, repo.toURI(), Boolean.FALSE));
	}

	/** A blueprint whose profile the uninstall removed installs again. */
	@Test
	void installsAgainAfterUninstall(@TempDir File tmp) throws Exception {
		File repo = writeRepository(new File(tmp, "repo"));
		// A reinstall after the uninstall must answer the very list of a first install: the same
		// profile id and the unit again.
		assertEquals(Arrays.asList("OK", "com.poweredbypulse.profile-7-bp-test", "test.file 1.0.0", "true"),
				ClientBundleFramework.call(tmp, Install.class, tmp, repo.toURI(), Boolean.TRUE));
	}

	/**
	 * A metadata and an artifact repository with one bundle unit.
	 */
	private static File writeRepository(File repo) throws Exception {
		// The plugins folder has to exist before the jar is written, because FileOutputStream does
		// not create parent folders.
		new File(repo, "plugins").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(repo, "plugins/test.file_1.0.0.jar")))) {
			jar.putNextEntry(new java.util.jar.JarEntry("test.txt"));
			jar.write("installed".getBytes(StandardCharsets.UTF_8));
		}
		// content.xml declares one unit, test.file 1.0.0. It provides itself in the p2 IU
		// namespace that the blueprint's capability requirement asks for, and it needs one
		// osgi.bundle artifact.
		Files.writeString(new File(repo, "content.xml").toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='test' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ "<units size='1'><unit id='test.file' version='1.0.0'>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='test.file' version='1.0.0'/></provides>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='test.file' version='1.0.0'/></artifacts>"
				+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit></units></repository>");
		// artifacts.xml maps each osgi.bundle artifact to plugins/<id>_<version>.jar under the
		// repository, so test.file 1.0.0 resolves to the jar written above; the ampersand of the
		// filter is escaped for XML.
		Files.writeString(new File(repo, "artifacts.xml").toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='test' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='test.file' version='1.0.0'/></artifacts></repository>");
		return repo;
	}

	/**
	 * Runs inside the framework, loaded by the client common bundle: installs a blueprint that
	 * requires the unit (again after uninstalling it, if asked), and answers the status, the
	 * profile, its unit and whether the unit's file is in the profile's cache.
	 */
	public static class Install implements Callable<List<String>> {

		private final File tmp;
		private final URI repo;
		/**
		 * When true, call uninstalls the profile after the first install and then installs once
		 * more.
		 */
		private final boolean again;

		public Install(File tmp, URI repo, Boolean again) {
			this.tmp = tmp;
			this.repo = repo;
			this.again = again;
		}

		@Override
		public List<String> call() throws Exception {
			PulseClientPaths.initializeDirect(new File(tmp, "pulse"));
			P2Bridge bridge = new P2Bridge(new DefaultLocalEnvironment(URI.create("http://127.0.0.1:1/")));
			// The blueprint requires exactly test.file 1.0.0 (the range [1.0.0,1.0.0]), names the
			// repository as its site, and gives a branding whose install directory is test.
			String xml = "<blueprint id='bp-test' version='1.0.0'>"
					+ "<requirement scope='BASE' type='capability' namespace='org.eclipse.equinox.p2.iu' name='test.file' range='[1.0.0,1.0.0]'/>"
					+ "<requirement scope='BASE' type='site' uri='" + repo + "'/>"
					+ "<requirement scope='BASE' type='branding' title='Test' description='A test' install-directory='test'/></blueprint>";
			ClientBlueprint blueprint = new ClientBlueprint(new ClientBlueprintSnapshot(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), 0));
			LauncherUser user = new LauncherUser(7, "user@example.com", new HashSet<>(), false);
			File cache = new File(tmp, "cache");
			// The plan installs into tmp/install with tmp/cache as its cache, the folder in which
			// the last check looks for the jar.
			LauncherProvisioningPlan plan = new LauncherProvisioningPlan(bridge, user, null, LauncherOperation.INSTALL, blueprint, null,
					new File(tmp, "install"), cache, false);
			IStatus status = bridge.perform(user, plan, LauncherOperation.INSTALL, new SystemOverrideScope(), false, null);
			if (again) {
				// The uninstall works on the profile that the first install created, found through
				// the bridge from the blueprint.
				new UninstallHandler().uninstall(bridge.getProfile(blueprint), false, false, new SystemOverrideScope(), null, null);
				// The second install gets a new plan, and status is overwritten, so only the
				// second outcome is reported.
				status = bridge.perform(user, new LauncherProvisioningPlan(bridge, user, null, LauncherOperation.INSTALL, blueprint, null,
						new File(tmp, "install"), cache, false), LauncherOperation.INSTALL, new SystemOverrideScope(), false, null);
			}
			IProfile profile = bridge.getProfile(blueprint);
			List<String> result = new ArrayList<>();
			// A failed status is added as its text, so a mismatch in the assertion shows why the
			// install failed.
			result.add(status.isOK() ? "OK" : status.toString());
			result.add(profile.getProfileId());
			// Adds one entry for each unit with id test.file in the profile, or none if the
			// install left it out.
			profile.query(QueryUtil.createIUQuery("test.file"), null).forEach(iu -> result.add(iu.getId() + " " + iu.getVersion()));
			result.add(String.valueOf(new File(cache, "plugins/test.file_1.0.0.jar").isFile()));
			return result;
		}
	}
}
