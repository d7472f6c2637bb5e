package com.privavik.pulse.tools.delivery.admin.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.machine.SequenceDefinitions.Component;
import com.privavik.pulse.installer.machine.SequenceDefinitions.Redirect;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.modules.network.OfferNetworkSetupModule;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A library import whose update sites fail to load goes to the wizard's error page with the
 * description that the console's definition gives for it; sites that can't be loaded show the
 * Network Problem page with the load's errors.
 */
class ConsoleUpdateSitesErrorTextTest {

	@Test
	void failedSiteLoadIsDescribedWithTheConsolesText(@TempDir Path settings) throws Exception {
		ConsoleSettings console = new ConsoleSettings(settings, null);
		IBaseContextProvider context = InstallerContextProvider.createContext(console.machine("oneinstall.admin.import.library.updatesite"));

		// the server the console has logged in to
		CommunicationsServices.setActiveServerURI(URI.create("http://127.0.0.1:18599/"));

		// the load step of the update-site import, on a site that can't be read
		LoadUpdateSitesProcessor processor = new LoadUpdateSitesProcessor();
		IScopedContextProvider scope = context.scopedContext(processor);
		processor.initialize(LoadUpdateSitesProcessor.class.getName(), null, scope, Collections.emptyMap(),
				Map.of("fatal-error", "oneinstall.admin.import.library.error"));
		TreeSet<URIValue> sites = new TreeSet<URIValue>();
		sites.add(new URIValue(settings.resolve("no-site").toUri().toString()));
		scope.getContext(LibraryVersionImportContext.class).setSourceSites(sites);

		SequenceResult result;
		try {
			result = processor.run(new NullProgressMonitor());
		} finally {
			CommunicationsServices.setActiveServerURI(null);
		}

		assertEquals(SequenceResult.SequenceResultType.JUMP, result.getType());
		String description = scope.getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription();
		assertEquals(console.configuration.get(LoadUpdateSitesKeys.ERROR_DESCRIPTION), description);
		assertEquals("The sites could not be contacted. Check their addresses and the network settings.", description);
	}

	/**
	 * The load step of both library wizards branches to the page that shows the update-site errors
	 * (no site behind the address: download-error; a site that can't be reached: network-setup).
	 */
	@ParameterizedTest
	@ValueSource(strings = { "oneinstall.admin.import.library.updatesite", "oneinstall.admin.import.library.version.updatesite" })
	void sitesThatCantBeLoadedShowTheNetworkProblemPage(String wizard, @TempDir Path settings) throws Exception {
		SequenceDefinitions definitions = SequenceDefinitions.fromModel(new ConsoleSettings(settings, null).instance);
		Component load = definitions.getSequence(wizard).stream().flatMap(step -> step.getRuns().stream())
				.flatMap(run -> run.getProcessors().stream()).filter(p -> p.getId().equals(LoadUpdateSitesProcessor.class.getName()))
				.findFirst().get();
		for (String branch : new String[] { "download-error", "network-setup" }) {
			Redirect redirect = load.getRedirects().get(branch);
			assertNotNull(redirect, branch);
			assertEquals(SequenceDefinitions.ACTION_BRANCH, redirect.getAction());
			assertEquals(OfferNetworkSetupModule.class.getName(), definitions.getSequence(redirect.getSequence()).get(0).getRuns().get(0).getId());
		}
	}
}
