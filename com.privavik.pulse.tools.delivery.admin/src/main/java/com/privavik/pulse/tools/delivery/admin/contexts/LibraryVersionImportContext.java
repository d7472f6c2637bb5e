/*
 * Declares a typed context, marked alwaysAvailable through its ContextMeta annotation, that holds
 * the values of a library version import. These are its ID, title and OSGi version, the available
 * and exposed installable units, and the source and referenced sites. It also holds pack and
 * library dependencies, existing versions, the dashboard, connection settings and a result status.
 * An import mode sits beside separate slots for binary files and a single plugin file.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.io.File;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

@ContextMeta(alwaysAvailable = true)
public interface LibraryVersionImportContext extends ITypedContext {

	/**
	 * Holds three constants, and the context stores the chosen one through setImportMode.
	 */
	public enum LibraryVersionImportMode {
		UPDATESITE, BINARY, JETBRAINS
	}

	void setID(String id);

	String getID();

	void setTitle(String title);

	String getTitle();

	void setVersion(Version version);

	Version getVersion();

	/**
	 * Available and exposed software use the same element type in separate sorted sets, so both
	 * follow ExposedIU's ordering.
	 */
	void setAvailableSoftware(SortedSet<ExposedIU> availableSoftware);

	SortedSet<ExposedIU> getAvailableSoftware();

	void setExposedSoftware(SortedSet<ExposedIU> exposedSoftware);

	SortedSet<ExposedIU> getExposedSoftware();

	void setSourceSites(SortedSet<URIValue> sourceSites);

	SortedSet<URIValue> getSourceSites();

	void setAvailableReferencedSites(SortedSet<URIValue> sites);

	SortedSet<URIValue> getAvailableReferencedSites();

	void setReferencedSites(SortedSet<URIValue> sites);

	SortedSet<URIValue> getReferencedSites();

	void setSoftwarePackDependencies(SortedSet<SoftwarePackDependency> dependencies);

	SortedSet<SoftwarePackDependency> getSoftwarePackDependencies();

	void setThirdPartyLibraryDependencies(SortedSet<ThirdPartyLibraryDependency> dependencies);

	SortedSet<ThirdPartyLibraryDependency> getThirdPartyLibraryDependencies();

	void setResult(IStatus result);

	IStatus getResult();

	/**
	 * These are OSGi Version values, the same type that getVersion returns, so they compare
	 * directly against it.
	 */
	void setExistingVersions(Set<Version> existingVersions);

	Set<Version> getExistingVersions();

	void setAllExposedSoftwarePresent(boolean allExposedSoftwarePresent);

	boolean isAllExposedSoftwarePresent();

	Set<File> getArchivedSites();

	void setArchivedSites(Set<File> archived);

	IAdminDashboard getDashboard();

	void setDashboard(IAdminDashboard dashboard);

	SortedSet<String> getCurrentTitles();

	void setCurrentTitles(SortedSet<String> current);

	void setNetworkSettings(AbstractConnectionSettings networkSettings);

	AbstractConnectionSettings getNetworkSettings();

	void setImportMode(LibraryVersionImportMode importMode);

	LibraryVersionImportMode getImportMode();

	void setSignContents(boolean signContents);

	boolean isSignContents();

	/**
	 * Binary files sort by BinaryContentsFile.compareTo, that is by name ignoring case and then by
	 * the target display string.
	 */
	SortedSet<BinaryContentsFile> getBinaryContentFiles();

	/**
	 * Only one plugin file is held, unlike the sorted set used for binary files.
	 */
	JetbrainsContentsFile getJetbrainsContentFile();

	void setBinaryContentFiles(SortedSet<BinaryContentsFile> files);

	void setJetbrainsContentFile(JetbrainsContentsFile file);

	/**
	 * @return whether all, or just selected, library should be included
	 */
	boolean isImportAll();

	/**
	 * Set whether all, or just selected, library should be included
	 */
	void setImportAll(boolean importAll);
}
