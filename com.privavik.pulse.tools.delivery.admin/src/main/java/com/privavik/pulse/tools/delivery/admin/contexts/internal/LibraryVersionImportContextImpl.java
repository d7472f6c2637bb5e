/*
 * Gathers the state of a library version import: ID, title and version; available and exposed
 * software; source, archived, referenced and available referenced sites; pack and third-party
 * library dependencies; existing versions and current titles; binary and JetBrains content files;
 * dashboard, connection settings and import mode; three flags; and the outcome status. Each
 * property is an entry in the inherited context data under its own string key, so steps sharing
 * the context pass values by calling a setter and later the matching getter. No setter checks one
 * entry against another, validate accepts every state, and each boolean getter turns a missing
 * entry into false.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.JetbrainsContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.io.File;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class LibraryVersionImportContextImpl extends TypedContext implements
        LibraryVersionImportContext {

    /**
     * These are keys into the inherited context data, and every string differs, so no two
     * properties overwrite each other.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String VERSION = "version";
    private static final String AVAILABLE_SOFTWARE = "available-software";
    private static final String EXPOSED_SOFTWARE = "exposed-software";
    private static final String SOURCE_SITES = "source-sites";
    private static final String PACK_DEPENDENCIES = "pack-dependencies";
    private static final String LIBRARY_DEPENDENCIES = "library-dependencies";
    private static final String RESULT = "result";
    private static final String EXISTING_VERSIONS = "existing-versions";
    private static final String SOFTWARE_PRESENT = "software-present";
    /**
     * The name says URIs but the string says sites. Only the string matters, as the key shared by
     * getArchivedSites and setArchivedSites.
     */
    private static final String ARCHIVED_URIS = "archived-sites";
    private static final String DASHBOARD = "dashboard";
    private static final String CURRENT_TITLES = "current-titles";
    private static final String USE_PROXY = "use-proxy";
    private static final String NETWORK_SETTINGS = "network-settings";
    private static final String IMPORT_MODE = "import-mode";
    
    private static final String SIGN_CONTENTS = "sign-contents";
    private static final String BINARY_FILES = "binary-files";
    private static final String JETBRAINS_FILE = "jetbrains-file";
    
    private static final String IMPORT_ALL = "import-all";
    
    private static final String REFERENCED_SITES = "referenced-sites";
    private static final String AVAILABLE_REFERENCED_SITES = "available-referenced-sites";

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setID(String id) {
        data.setData(ID, id);
    }

    public String getID() {
        return (String) data.getData(ID);
    }

    public void setTitle(String title) {
        data.setData(TITLE, title);
    }

    public String getTitle() {
        return (String) data.getData(TITLE);
    }

    public void setVersion(Version version) {
        data.setData(VERSION, version);
    }

    public Version getVersion() {
        // Returns an OSGi Version, and any other stored type throws ClassCastException at this
        // cast.
        return (Version) data.getData(VERSION);
    }

    @SuppressWarnings("unchecked")
    public void setAvailableSoftware(SortedSet<ExposedIU> softwareIUs) {
        data.setData(AVAILABLE_SOFTWARE, softwareIUs);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<ExposedIU> getAvailableSoftware() {
        // Like every collection getter here, the cast is unchecked: only SortedSet is checked at
        // run time, so an element of the wrong type fails where it is used, not here.
        return (SortedSet<ExposedIU>) data.getData(AVAILABLE_SOFTWARE);
    }

    @SuppressWarnings("unchecked")
    public void setExposedSoftware(SortedSet<ExposedIU> exposedIUs) {
        // The exposed software is kept under its own key, apart from the available software.
        // Nothing here checks that it is a subset, and isAllExposedSoftwarePresent is a separate
        // flag, not derived from either set.
        data.setData(EXPOSED_SOFTWARE, exposedIUs);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<ExposedIU> getExposedSoftware() {
        return (SortedSet<ExposedIU>) data.getData(EXPOSED_SOFTWARE);
    }

    @SuppressWarnings("unchecked")
    public void setSourceSites(SortedSet<URIValue> sites) {
        data.setData(SOURCE_SITES, sites);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<URIValue> getSourceSites() {
        return (SortedSet<URIValue>) data.getData(SOURCE_SITES);
    }

    @SuppressWarnings("unchecked")
    public void setSoftwarePackDependencies(
            SortedSet<SoftwarePackDependency> packDeps) {
        // Pack dependencies and third-party library dependencies are separate entries with
        // separate keys.
        data.setData(PACK_DEPENDENCIES, packDeps);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<SoftwarePackDependency> getSoftwarePackDependencies() {
        return (SortedSet<SoftwarePackDependency>) data
                .getData(PACK_DEPENDENCIES);
    }

    @SuppressWarnings("unchecked")
    public void setThirdPartyLibraryDependencies(
            SortedSet<ThirdPartyLibraryDependency> libDeps) {
        data.setData(LIBRARY_DEPENDENCIES, libDeps);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<ThirdPartyLibraryDependency> getThirdPartyLibraryDependencies() {
        return (SortedSet<ThirdPartyLibraryDependency>) data
                .getData(LIBRARY_DEPENDENCIES);
    }

    public void setResult(IStatus status) {
        // Holds the import's outcome. The class never sets it on its own, so it holds only what a
        // caller stored.
        data.setData(RESULT, status);
    }

    public IStatus getResult() {
        return (IStatus) data.getData(RESULT);
    }

    @SuppressWarnings("unchecked")
    public void setExistingVersions(Set<Version> versions) {
        // The type is a plain Set and asks for no order, unlike the sorted sets around it.
        data.setData(EXISTING_VERSIONS, versions);
    }

    @SuppressWarnings("unchecked")
    public Set<Version> getExistingVersions() {
        return (Set<Version>) data.getData(EXISTING_VERSIONS);
    }

    public void setAllExposedSoftwarePresent(boolean selected) {
        // The parameter is autoboxed to Boolean, which isAllExposedSoftwarePresent casts back.
        data.setData(SOFTWARE_PRESENT, selected);
    }

    public boolean isAllExposedSoftwarePresent() {
        // A missing entry reads as false. The null check comes before unboxing, which would
        // otherwise throw NullPointerException.
        Boolean val = (Boolean) data.getData(SOFTWARE_PRESENT);
        if (val == null)
            return false;
        return val.booleanValue();
    }

    @SuppressWarnings("unchecked")
    public Set<File> getArchivedSites() {
        return (Set<File>) data.getData(ARCHIVED_URIS);
    }

    public void setArchivedSites(Set<File> siteFiles) {
        data.setData(ARCHIVED_URIS, siteFiles);
    }

    public IAdminDashboard getDashboard() {
        // Holds the admin dashboard so steps in the import can reach it through this context.
        return (IAdminDashboard) data.getData(DASHBOARD);
    }

    public void setDashboard(IAdminDashboard dashboard) {
        data.setData(DASHBOARD, dashboard);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<String> getCurrentTitles() {
        // Returns the sorted titles stored by setCurrentTitles; the cast is unchecked like the
        // other collection getters.
        return (SortedSet<String>) data.getData(CURRENT_TITLES);
    }

    public void setCurrentTitles(SortedSet<String> currentTitles) {
        data.setData(CURRENT_TITLES, currentTitles);
    }

    public void setNetworkSettings(AbstractConnectionSettings settings) {
        data.setData(NETWORK_SETTINGS, settings);
        
    }
    public AbstractConnectionSettings getNetworkSettings() {
        // Returns the settings the matching setter stored; the class neither builds nor checks
        // them.
        return (AbstractConnectionSettings)data.getData(NETWORK_SETTINGS);
    }

    public void setImportMode(LibraryVersionImportMode importMode) {
        data.setData(IMPORT_MODE, importMode);
    }

    public LibraryVersionImportMode getImportMode() {
        // There is no default mode: the getter only casts what the store returns under the
        // import-mode key.
        return  (LibraryVersionImportMode) data.getData(IMPORT_MODE);
    }

    public void setSignContents(boolean signContents) {
        data.setData(SIGN_CONTENTS, signContents);
    }

    public boolean isSignContents() {
        // Signing is on only if true was stored. A missing entry gives false, and the null test
        // guards the unboxing.
        Boolean sign = (Boolean) data.getData(SIGN_CONTENTS);
        if (sign != null && sign.booleanValue())
            return true;
        else
            return false;
    }

    @SuppressWarnings("unchecked")
    public SortedSet<BinaryContentsFile> getBinaryContentFiles() {
        return (SortedSet<BinaryContentsFile>) data.getData(BINARY_FILES);
    }

    public void setBinaryContentFiles(SortedSet<BinaryContentsFile> files) {
        data.setData(BINARY_FILES, files);
    }

    public boolean isImportAll() {
        // Same rule as the other flags: a missing entry means false, so importing everything stays
        // off until setImportAll(true) runs.
        Boolean val = (Boolean)data.getData(IMPORT_ALL);
        if (val != null)
            return val.booleanValue();
        else
            return false;
    }

    public void setImportAll(boolean importAll) {
        // Uses an explicit Boolean wrapper, which isImportAll reads the same way as an autoboxed
        // value.
        data.setData(IMPORT_ALL, new Boolean(importAll));
    }

    @SuppressWarnings("unchecked")
    public void setReferencedSites(SortedSet<URIValue> referencedSites) {
        // Referenced sites are stored apart from the available referenced sites below, so setting
        // one leaves the other as it was.
        data.setData(REFERENCED_SITES, referencedSites);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<URIValue> getReferencedSites() {
        return (SortedSet<URIValue>) data.getData(REFERENCED_SITES);
    }
    
    @SuppressWarnings("unchecked")
    public void setAvailableReferencedSites(SortedSet<URIValue> availableReferencedSites) {
        data.setData(AVAILABLE_REFERENCED_SITES, availableReferencedSites);
    }

    @SuppressWarnings("unchecked")
    public SortedSet<URIValue> getAvailableReferencedSites() {
        return (SortedSet<URIValue>) data.getData(AVAILABLE_REFERENCED_SITES);
    }

    public void setJetbrainsContentFile(JetbrainsContentsFile contentsFile) {
        // Holds a single JetBrains contents file, kept apart from the sorted set of binary content
        // files.
        data.setData(JETBRAINS_FILE, contentsFile);
    }

    public JetbrainsContentsFile getJetbrainsContentFile() {
        return (JetbrainsContentsFile) data.getData(JETBRAINS_FILE);
    }
}
