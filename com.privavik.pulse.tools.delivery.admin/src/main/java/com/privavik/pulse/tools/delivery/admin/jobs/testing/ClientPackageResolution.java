/*
 * Resolves packages for the admin client from a mirror copy under the build context's destination
 * directory instead of the live versioned store. reloadModelObjects unmarshals the package's
 * mirrored metadata file and attaches a content provider that reads from the same mirror folder.
 * It merges a secondary package with its principal package, then swaps the result in as the
 * resolution's package. Every mirror path is the destination directory, plus the package root's
 * meta-VC path, plus the file name from the class's MetaDataPath annotation. The files must
 * already exist in the mirror, or reload fails with FileNotFoundException.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implements definitions of those operations that are differently done in
 * client resolution such as reading properties of resources and of
 * VersionedModelObjects
 * 
 */
public class ClientPackageResolution extends PackageResolution {

	public ClientPackageResolution(DeliveryPackage deliveryPackage, BuildContext buildContext, IPackageDependencyProvider packageDependencyProvider) {
		super(deliveryPackage, buildContext, packageDependencyProvider);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void reloadModelObjects(SubMonitor monitor) throws FileNotFoundException, DeliverySerializationException {
		monitor.beginTask("", 1);
		try {
		    DeliveryPackage dp = getDeliveryPackage();
		    // The VC version is read from the current package before it is replaced; the cast
		    // requires its content provider to be an IVersionedContentProvider.
		    String vcVersion =  ((IVersionedContentProvider)dp.getContentProvider()).getVCVersion();
		    DeliveryPackage copy = loadCopy(dp);
		    
		    // The primary pack reference is carried over from the current package onto the freshly
		    // loaded copy.
		    copy.setPrimaryPackReference(dp.getPrimaryPackReference());
            // After init, the copy reads its content from the mirror directory rather than from
            // the versioned store.
            copy.init(new NewPackageVersionContentProvider(dp, vcVersion, copy));
            // A secondary package is merged with its principal package and the active delivery
            // groups, and the merged result replaces the copy.
            if(copy.isSecondaryPackage()) {
                copy =  DelegatedPackagesMergeTool.mergePackages(copy, AdminConsoleRoot.getRoot().getPrincipalPackageFor(copy), AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), AdminConsoleRoot.getRoot());
            }
            // The package is swapped only after every earlier step succeeds, so an exception
            // leaves the old package in place.
            setDeliveryPackage(copy);
	        monitor.worked(1);
		} finally {
			monitor.done();
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends VersionedModelObject> T loadCopy(T modelObject) throws FileNotFoundException, DeliverySerializationException {
	    File copyFile = getMirrorFile(modelObject).toFile();
	    return (T)DeliveryMarshaller.getInstance().unmarshalFromFile(modelObject.getClass(), copyFile, false);
	}

	public <T extends VersionedModelObject> IPath getMirrorBasePath(T vmo) {
		// Example: destination /tmp/build and a root meta-VC path a/b give /tmp/build/a/b.
		return getMirrorRoot().append(vmo.getRoot().getPathInMetaVC());
	}

	public <T extends VersionedModelObject> IPath getMirrorFile(T vmo) {
        // The object's class must carry MetaDataPath; without it, the name lookup throws
        // NullPointerException.
        MetaDataPath metaDataPath = vmo.getClass().getAnnotation(MetaDataPath.class);
		return getMirrorBasePath(vmo).append(new Path(metaDataPath.name()));
	}
	
	private Path getMirrorRoot() {
		return new Path(getBuildContext().getDestinationDirectory().getAbsolutePath());
	}

	/**
	 * Serves the copied package: reads and file lookups resolve against the copy's mirror base
	 * path, the root comes from the original package, and every write attempt throws
	 * IllegalAccessError.
	 */
	private final class NewPackageVersionContentProvider implements IVersionedContentProvider {
        private final DeliveryPackage newPackage;
        private final String vcVersion;
        private final DeliveryPackage oldPackage;

        private NewPackageVersionContentProvider(DeliveryPackage dp, String vcVersion, DeliveryPackage copy) {
            this.oldPackage = dp;
            this.vcVersion = vcVersion;
            this.newPackage = copy;
        }

        @Override
        public InputStream getStream(String path) throws IOException {
            IPath filePath = getMirrorBasePath(newPackage).append(path);
            // The caller owns the returned stream and must close it.
            return new FileInputStream(filePath.toFile());
        }

        public IVersionedRoot getRoot() {
            return oldPackage.getRoot();
        }

        public void persist(VersionedModelObject modelObject) {
            throw new IllegalAccessError("Not available from the cloned data area");
        }

        @Override
        public boolean isLocalOnly() {
            return false;
        }

        @Override
        public File getFileFor(String path) {
            return getMirrorBasePath(newPackage).append(path).toFile();
        }

        @Override
        public CancellableOutputStream getOutputStream(String path) throws IOException {
            throw new IllegalAccessError("Not available from the cloned data area");
        }

        @Override
        public String getVCVersion() {
            return vcVersion;
        }

        @SuppressWarnings("unchecked")
        public long lastModified() {
            Class<DeliveryPackage> modelClass = (Class<DeliveryPackage>)newPackage.getClass();
            MetaDataPath modelClassAnnotation = modelClass.getAnnotation(MetaDataPath.class);
            return getFileFor(modelClassAnnotation.name()).lastModified();
        }

        @Override
        public String[] getAllChildPaths() {
            return null;
        }

        public URI getURIToContentsInMetaVC(String contentRelativePath) {
            return null;
        }
    }

}
