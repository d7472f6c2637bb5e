/*
 * Holds the state for building a delivery package from a software pack: family, pack, primary and
 * secondary versions, a secondary version component, the package to update, the principal package,
 * a license group, two flags and a set of creation callbacks. Each is kept in the inherited
 * context data under a string key. init must run before the callback methods, since it creates an
 * empty HashSet under the callback key when that key holds nothing; add and remove then change
 * that stored set in place. validate accepts every state.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SoftwarePackContextImpl extends TypedContext
        implements
            SoftwarePackContext {

    private static final String PACK_FAMILY = "pack-family";
    private static final String PACK = "pack";
    private static final String VERSION = "version";
    private static final String SECONDARY_VERSION = "secondary-version";
    private static final String SECONDARY_VERSION_COMPONENT = "secondary-version-component";
    private static final String CALLBACKS = "callbacks";
    private static final String EXPLICIT_PACK = "explicit-pack";
    private static final String UPDATE_PACKAGE = "update-package";
    private static final String LICENSE_GROUP = "license-group";
    private static final String CREATE_SECONDARY = "is.secondary";
    private static final String PRINCIPAL_PACKAGE = "principal.package";
    
    public SoftwarePackContextImpl() {
    }

    public void init(IScopedContextProvider contexts,
            IInstallerContextData data) throws TypedContextInitException {
        // The parameter data shadows the inherited field, so the check and the put below go to the
        // store passed in, after super.init has run. Testing for null first keeps callbacks the
        // store already holds instead of replacing them with an empty set.
        super.init(contexts, data);
        if (data.getData(CALLBACKS) == null)
            data.setData(CALLBACKS, new HashSet<IDeliveryPackageCreationCallback>());
    }
    
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setSoftwarePackFamily(SoftwarePackFamily softwarePackFamily) {
        data.setData(PACK_FAMILY, softwarePackFamily);
    }

    public SoftwarePackFamily getSoftwarePackFamily() {
        return (SoftwarePackFamily) data.getData(PACK_FAMILY);
    }

    public void setSoftwarePack(SoftwarePack pack) {
        data.setData(PACK, pack);
    }

    public SoftwarePack getSoftwarePack() {
        return (SoftwarePack)data.getData(PACK);
    }

    public void setSoftwarePackVersion(SoftwarePackVersion version) {
        data.setData(VERSION ,version);
    }

    public SoftwarePackVersion getSoftwarePackVersion() {
        return (SoftwarePackVersion)data.getData(VERSION);
    }

    public void setSecondarySoftwarePackVersion(
            SoftwarePackVersion version) {
        // The secondary version and its component are separate entries: setting one neither sets
        // nor clears the other, and isCreateSecondary reads neither.
        data.setData(SECONDARY_VERSION, version);
    }

    public SoftwarePackVersion getSecondarySoftwarePackVersion() {
        return (SoftwarePackVersion)data.getData(SECONDARY_VERSION);
    }

    public void setSecondarySoftwarePackVersionComponent(
            SoftwarePackVersionComponent component) {
        data.setData(SECONDARY_VERSION_COMPONENT, component);
    }

    public SoftwarePackVersionComponent getSecondarySoftwarePackVersionComponent()
            {
        return (SoftwarePackVersionComponent)data.getData(SECONDARY_VERSION_COMPONENT);
    }

    @SuppressWarnings("unchecked")
    public void addPackageCreationCallback(IDeliveryPackageCreationCallback callback) {
        // When the set is the HashSet made in init, a callback added twice is held once, so a
        // single removePackageCreationCallback takes it out.
        getPackageCreationCallbacks().add(callback);
    }

    public void removePackageCreationCallback(IDeliveryPackageCreationCallback callback) {
        // Removing a callback that is not registered leaves the set as it was.
        getPackageCreationCallbacks().remove(callback);
    }
    
    @SuppressWarnings("unchecked")
    public Set<IDeliveryPackageCreationCallback> getPackageCreationCallbacks() {
        // Both add and remove go through this getter, so they work on whatever set the store holds
        // under the callback key.
        return (Set<IDeliveryPackageCreationCallback>)data.getData(CALLBACKS);
    }
    
    public void setExplicitSoftwarePack(boolean explicitPack) {
        data.setData(EXPLICIT_PACK, new Boolean(explicitPack));
    }
    
    public boolean isExplicitSoftwarePack() {
        // Only a stored false gives false. A missing entry reads as true, so a pack counts as
        // explicit until setExplicitSoftwarePack(false) runs.
        Boolean val = (Boolean)data.getData(EXPLICIT_PACK);
        if (val != null && val.booleanValue() == false)
            return false;
        return true;
    }
    
    public void setPackageToUpdate(DeliveryPackage deliveryPackage) {
        // The package to update and the principal package are kept under separate keys, and
        // neither is read from the other.
        data.setData(UPDATE_PACKAGE, deliveryPackage);
    }

    public DeliveryPackage getPackageToUpdate() {
        return (DeliveryPackage)data.getData(UPDATE_PACKAGE);
    }

    public void setLicenseGroup(String licenseGroup) {
        data.setData(LICENSE_GROUP, licenseGroup);
    }

    public String getLicenseGroup() {
        return (String)data.getData(LICENSE_GROUP);
    }

    public boolean isCreateSecondary() {
        // The default is the opposite of isExplicitSoftwarePack: only a stored true gives true,
        // and a missing entry gives false.
        Boolean val = (Boolean)data.getData(CREATE_SECONDARY);
        if (val != null && val.booleanValue() == true)
            return true;
        return false;
    }

    public void setCreateSecondary(boolean createSecondary) {
        data.setData(CREATE_SECONDARY, new Boolean(createSecondary));
    }
    
    public DeliveryPackage getPrincipalPackage() {
        return (DeliveryPackage)data.getData(PRINCIPAL_PACKAGE);
    }
    
    public void setPrincipalPackage(DeliveryPackage principalPackage) {
        data.setData(PRINCIPAL_PACKAGE, principalPackage);
    }
}
