package com.privavik.pulse.tools.delivery.admin.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A library import whose update sites fail to load goes to the wizard's error page with the
 * description that the console's definition gives for it.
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
}
