/*
 * Builds an RCP product into an output folder: bundle reads the .product file, makes in-memory
 * composite repositories over the given repository URIs, optionally publishes the product's
 * metadata into a p2 repository in that folder, and then lays down one launcher per configured
 * target. The setters hold the options that bundle reads, so they must be called before it;
 * targetOSs starts empty, which gives no configurations and no launchers. layDownLauncher uses an
 * alternate executable if one is registered, else extractRootLauncher unzips the launcher from the
 * executable root IU's artifact; icons are then copied and Windows launchers optionally signed.
 */
package com.privavik.pulse2.tools.bundlercp;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.publisher.eclipse.ProductFile;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.IPublisherResult;
import org.eclipse.equinox.p2.publisher.Publisher;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.PublisherResult;
import org.eclipse.equinox.p2.publisher.eclipse.ProductAction;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Bundles an RCP product for a set of platforms: publishes the product's metadata (product IU and
 * its configuration) into a p2 repository in the output folder and lays down the product's
 * launcher per platform in <code>output/&lt;folder&gt;/</code>. A launcher is an alternate
 * executable given for the platform, else the one in the executable root IU
 * (<code>org.eclipse.equinox.executable_root.ws.os.arch</code>) of the given repositories.
 */
@SuppressWarnings("restriction")
public class BundleRCPTools {

	private boolean generateUpdateConfiguratorMeta;
	private boolean generateSimpleConfiguratorMeta;
	private boolean allowi18nLauncherLibrary;
	private boolean generateApplicationAndProductMeta;
	private boolean flattenMac;
	private File signScript;
	/**
	 * Each row is {ws, os, arch, folder}; bundle reads the first three entries and layDownLauncher
	 * also reads the fourth.
	 */
	private String[][] targetOSs = new String[0][];
	/**
	 * Keyed as os.arch.ws, unlike the ws.os.arch order of configurations and root IU ids;
	 * layDownLauncher looks entries up in the same os.arch.ws order.
	 */
	private final Map<String, URI> alternateEXEs = new HashMap<String, URI>();

	public void setGenerateUpdateConfiguratorMeta(boolean value) {
		generateUpdateConfiguratorMeta = value;
	}

	public void setGenerateSimpleConfiguratorMeta(boolean value) {
		generateSimpleConfiguratorMeta = value;
	}

	public void setAllowi18nLauncherLibrary(boolean value) {
		allowi18nLauncherLibrary = value;
	}

	public void setGenerateApplicationAndProductMeta(boolean value) {
		generateApplicationAndProductMeta = value;
	}

	/** Mac launchers go straight into their folder instead of a .app bundle. */
	public void setFlattenMac(boolean value) {
		flattenMac = value;
	}

	/** A script run with each Windows launcher as its argument (signing). */
	public void setSignScript(File script) {
		signScript = script;
	}

	/**
	 * A later call for the same os, arch and ws replaces the earlier executable.
	 */
	public void addAlternateEXE(String os, String arch, String ws, URI executable) {
		alternateEXEs.put(os + '.' + arch + '.' + ws, executable);
	}

	/** Each entry is {ws, os, arch, output folder name}. */
	public void setTargetOSsToBundle(String[][] targets) {
		targetOSs = targets;
	}

	/** Resolves a path named in the product file (icons). */
	protected File getPathToFile(String filePath) {
		// A relative result is resolved against the product file's folder in layDownLauncher;
		// subclasses can map paths differently by overriding this.
		return new File(filePath);
	}

	public BundleResult bundle(File productFile, File output, List<URI> repositories, String flavor,
			Version version, IProgressMonitor monitor) throws Exception {
		// Two units cover setup and publishing, plus one per target; three targets give 5 units.
		SubMonitor progress = SubMonitor.convert(monitor, 2 + targetOSs.length);
		ProductFile product = new ProductFile(productFile.getAbsolutePath());
		// Checked before any folder or repository is made, so a missing id leaves the output
		// untouched.
		if (product.getId() == null || product.getId().length() == 0)
			throw new MissingProductIDException(productFile.getAbsolutePath());
		output.mkdirs();
		IProvisioningAgent agent = P2Provider.getAgent();
		// In-memory composites merge the given repositories without writing them anywhere; they
		// are the context the publisher resolves against and the source of root launchers.
		CompositeMetadataRepository contextMetadata = CompositeMetadataRepository.createMemoryComposite(agent);
		CompositeArtifactRepository contextArtifacts = CompositeArtifactRepository.createMemoryComposite(agent);
		for (URI uri : repositories) {
			contextMetadata.addChild(uri);
			contextArtifacts.addChild(uri);
		}
		progress.worked(1);

		Collection<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
		if (generateApplicationAndProductMeta) {
			PublisherInfo info = new PublisherInfo();
			// Metadata and artifact repositories are created at the output folder and named by the
			// product id, appending to an existing repository there and left uncompressed.
			IMetadataRepository metadata = Publisher.createMetadataRepository(agent, output.toURI(), product.getId(), true, false);
			metadata.setProperty("pulse.bundle.version", version.toString()); //$NON-NLS-1$
			info.setMetadataRepository(metadata);
			info.setArtifactRepository(Publisher.createArtifactRepository(agent, output.toURI(), product.getId(), true, false));
			// Artifacts are both published into the output repository and indexed.
			info.setArtifactOptions(IPublisherInfo.A_PUBLISH | IPublisherInfo.A_INDEX);
			info.setContextMetadataRepository(contextMetadata);
			info.setContextArtifactRepository(contextArtifacts);
			String[] configurations = new String[targetOSs.length];
			for (int i = 0; i < targetOSs.length; i++)
				configurations[i] = targetOSs[i][0] + '.' + targetOSs[i][1] + '.' + targetOSs[i][2];
			info.setConfigurations(configurations);
			IPublisherResult result = new PublisherResult();
			// ProductAction is the only action and gets no executables location; launchers are
			// laid down separately below.
			IStatus status = new Publisher(info, result).publish(new IPublisherAction[] {
					new ProductAction(null, product, flavor, null) }, progress.newChild(1));
			// Only an ERROR status aborts, so warnings pass; the publisher's message and exception
			// are kept in the IOException.
			if (status.matches(IStatus.ERROR))
				throw new IOException("Could not publish " + productFile + ": " + status.getMessage(), status.getException()); //$NON-NLS-1$ //$NON-NLS-2$
			// getIUs(null, null) takes every IU the publisher produced, whatever its id or type.
			ius.addAll(result.getIUs(null, null));
			for (Iterator<IInstallableUnit> it = ius.iterator(); it.hasNext();) {
				String id = it.next().getId();
				// Drops configurator IUs by a substring of their id unless the matching option is
				// on; with both options false, ids containing simpleconfigurator or
				// update.configurator are removed. The removal changes only the local list
				// returned in BundleResult.
				if ((!generateSimpleConfiguratorMeta && id.contains("simpleconfigurator")) //$NON-NLS-1$
						|| (!generateUpdateConfiguratorMeta && id.contains("update.configurator"))) //$NON-NLS-1$
					it.remove();
			}
		}
		// Resets the remaining work to one unit per target, which also covers the case where
		// publishing was skipped and its unit was never used.
		progress.setWorkRemaining(targetOSs.length);
		// Without a launcher name in the product, every launcher is called eclipse.
		String launcher = product.getLauncherName() != null ? product.getLauncherName() : "eclipse"; //$NON-NLS-1$
		for (String[] target : targetOSs)
			layDownLauncher(product, launcher, target, output, contextMetadata, contextArtifacts, progress.newChild(1));
		// With publishing off, the IU collection in the result is empty.
		return new BundleResult(product.getId(), ius);
	}

	private void layDownLauncher(ProductFile product, String launcher, String[] target, File output,
			IMetadataRepository metadata, CompositeArtifactRepository artifacts, IProgressMonitor monitor) throws Exception {
		// Targets come as {ws, os, arch, folder}, while alternate keys and root IU ids below use
		// other orders of these parts.
		String ws = target[0], os = target[1], arch = target[2];
		boolean windows = "win32".equals(os); //$NON-NLS-1$
		File folder = new File(output, target[3]);
		// Only win32 gets the .exe suffix; launcher myapp on target {cocoa, macosx, x86_64, mac}
		// without flattening lands at mac/myapp.app/Contents/MacOS/myapp.
		File exe = new File(folder, windows ? launcher + ".exe" : launcher); //$NON-NLS-1$
		if ("macosx".equals(os) && !flattenMac) //$NON-NLS-1$
			exe = new File(folder, launcher + ".app/Contents/MacOS/" + launcher); //$NON-NLS-1$
		// Creates the target folder, or for Mac the bundle's MacOS folder, before anything is
		// copied into it.
		exe.getParentFile().mkdirs();
		// An alternate executable wins over the root IU; new File(URI) accepts only file: URIs and
		// throws IllegalArgumentException otherwise.
		URI alternate = alternateEXEs.get(os + '.' + arch + '.' + ws);
		if (alternate != null) {
			Files.copy(new File(alternate).toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (!extractRootLauncher(metadata, artifacts, ws + '.' + os + '.' + arch, exe, monitor)) {
			// When no root launcher is found, the target is skipped without an error, so it gets
			// no icons and no signing.
			return;
		}
		// Sets the executable bit, which the copied or unzipped file does not carry over.
		exe.setExecutable(true);
		String[] icons = product.getIcons(os);
		if (icons != null)
			for (String icon : icons) {
				File file = getPathToFile(icon);
				// Relative icon paths resolve against the .product file's folder; missing files
				// are skipped, and present ones are copied flat into the target folder under their
				// own names.
				if (!file.isAbsolute())
					file = new File(product.getLocation().getParentFile(), icon);
				if (file.isFile())
					Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		if (windows && signScript != null) {
			// The script gets the launcher's absolute path and inherits this process's console;
			// the call waits for it and fails on a non-zero exit code.
			Process process = new ProcessBuilder(signScript.getAbsolutePath(), exe.getAbsolutePath()).inheritIO().start();
			if (process.waitFor() != 0)
				throw new IOException("Signing failed for " + exe); //$NON-NLS-1$
		}
	}

	private boolean extractRootLauncher(IMetadataRepository metadata, CompositeArtifactRepository artifacts,
			String config, File exe, IProgressMonitor monitor) throws IOException {
		IInstallableUnit root = null;
		// The latest-version query keeps one IU per id, and the loop keeps the last one seen, or
		// null when none match.
		for (IInstallableUnit iu : metadata.query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(
				"org.eclipse.equinox.executable_root." + config)), monitor)) //$NON-NLS-1$
			root = iu;
		// Returns false when there is no root IU, no artifact or no descriptor; only the first
		// artifact key and the first descriptor are used.
		if (root == null || root.getArtifacts().isEmpty())
			return false;
		IArtifactKey key = root.getArtifacts().iterator().next();
		IArtifactDescriptor[] descriptors = artifacts.getArtifactDescriptors(key);
		if (descriptors.length == 0)
			return false;
		// The artifact is downloaded into a temporary zip, which the outer finally deletes whether
		// extraction succeeds or fails.
		File zip = File.createTempFile("pulse.launcher.", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			OutputStream out = new FileOutputStream(zip);
			try {
				IStatus status = artifacts.getArtifact(descriptors[0], out, new NullProgressMonitor());
				// Only an ERROR status aborts the download, as in bundle.
				if (status.matches(IStatus.ERROR))
					throw new IOException("Could not download " + key + ": " + status.getMessage(), status.getException()); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				out.close();
			}
			ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					// Only the entry's last path segment is compared, so bin/launcher.exe matches
					// launcher.exe.
					String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
					if (name.equals("launcher") || name.equals("launcher.exe") || name.equals("eclipse") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							|| name.equals("eclipse.exe") || (allowi18nLauncherLibrary && name.startsWith("eclipse_") && name.endsWith(".dll"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// A matching executable is written to exe under the product's launcher
						// name, while a DLL keeps its own name beside it; when several executables
						// match, each overwrites exe and the last one wins.
						File target = name.endsWith(".dll") ? new File(exe.getParentFile(), name) : exe; //$NON-NLS-1$
						copy(in, target);
					}
				}
			} finally {
				in.close();
			}
		} finally {
			zip.delete();
		}
		// Success means exe now exists, so a zip with no matching entry returns false.
		return exe.isFile();
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			// transferTo stops at the end of the current zip entry, and the zip stream stays open
			// for getNextEntry.
			in.transferTo(out);
		} finally {
			out.close();
		}
	}
}
