/*
 * Fetches a license activation payload for the pack's product id from the delivery web service and
 * writes it as "myeclipse.secure.activation" into the installer's temporary location during a
 * package build. contributeToInstallerSettings first checks two opt-outs. It then derives the
 * product id from the primary pack's last version and calls retrieveLicense. retrieveLicense reads
 * the whole response stream into a byte array and keeps it in cachedData. Download and write
 * failures are only logged, while a missing product id raises IllegalArgumentException. The
 * resolution and online-site hooks do nothing.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.build;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseRequest;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class MyEclipseLicenseBuildContributor implements IBuildContributor {

	static final String SECURE_PRO_PRODUCT_ID = "E3SP"; //$NON-NLS-1$
	static final String SECURE_BLUE_PRODUCT_ID = "E3SB"; //$NON-NLS-1$
	static final String SECURE_SPRING_PRODUCT_ID = "E3SS"; //$NON-NLS-1$
	static final String SECURE_BLING_PRODUCT_ID = "E3SL"; //$NON-NLS-1$
	
	/**
	 * Holds the first non-null download for this instance; once set, retrieveLicense returns it
	 * for every later call whatever product id is passed.
	 */
	private byte[] cachedData;

	public MyEclipseLicenseBuildContributor() {
	}

	public void contributeToInstallerSettings(PackageBuild build, File tempLocation) {
        // Only the exact string "true" in this system property skips the contribution, and it does
        // so for every build in the JVM.
        if ("true".equals(System.getProperty("sdc.skip.myeclipse.license.inclusion"))) {  //$NON-NLS-1$//$NON-NLS-2$
            return;
        }
        
        // Packages marked for individual licensing get no shared activation file from this
        // contributor.
        if ("true".equals(build.getDeliveryPackage().getProperty("myeclipse.individual.license"))) //$NON-NLS-1$//$NON-NLS-2$
        	return;
        
        // Takes the last entry of the primary pack reference's versions collection as the version
        // used to look up the product id.
        SoftwarePackVersion version = (SoftwarePackVersion) build.getResolution().getDeliveryPackage().getPrimaryPackReference().getVersions().last();
        String productId = LicenseUtil.getProductId(version, build.getResolution().getDeliveryPackage());
        if (productId == null) {
        	throw new IllegalArgumentException("Pack must have myeclipse.product.id defined");
        }
        
        // A null result means the request or read failed; the build goes on with just a warning
        // and no activation file.
        byte[] data = retrieveLicense(productId);
        if (data == null) {
        	DeliveryLog.io().log(Level.WARNING, "No activation file found for product " + productId);
        	return;
        }
        
        try {
        	File target = new File(tempLocation, "myeclipse.secure.activation");
	        // The parent of target is tempLocation itself, so this creates that directory if it
	        // does not exist yet.
	        target.getParentFile().mkdirs();
	        OutputStream ost = new FileOutputStream(target);
	        // The finally block closes the stream even when write fails, and any exception from
	        // opening, writing or closing is logged at WARNING instead of failing the build.
	        try {
	        	ost.write(data);
	        } finally {
	        	ost.close();
	        }
        } catch (Exception e) {
        	DeliveryLog.io().log(Level.WARNING, "Unable to write out activation record for " + productId, e);
        }
	}
	
    public void contributeToResolution(PackageResolution resolution, Set<IInstallableUnit> requestedUnits,
            Set<IInstallableUnit> additionalUnits) {
    }

    public void contributeToOnlineSite(PackageResolution resolution, IMetadataRepository metadataRepository,
            IArtifactRepository artifactRepository) throws Exception {
        // do nothing
    }
    
    private byte[] retrieveLicense(String productId) {
    	// A cached payload skips the web service call entirely.
    	if (cachedData != null)
    		return cachedData;
    	
    	MyEclipseLicenseRequest req = new MyEclipseLicenseRequest();
    	req.setProductId(productId);
        byte[] licenseData = null;
         DeliveryWebServiceClient client = DeliveryWebServiceClient.getInstance();
        InputStream stream = null;
        try {
            MyEclipseLicenseResponse resp = (MyEclipseLicenseResponse) client.invoke(req);
            stream = resp.getStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Copies in 6 KB chunks; read returns -1 at end of stream, and each chunk appends
                // only its sz bytes actually read.
                byte[] buf = new byte[6 * 1024];
                int sz;
                while ((sz = stream.read(buf)) != -1) {
                    bos.write(buf, 0, sz);
                }
                licenseData = bos.toByteArray();
            } finally {
                stream.close();
            }
        }
        catch (Exception e1) {
            // Exceptions from invoke, the response cast or the stream read are caught here,
            // leaving licenseData null.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not get license activation file from secure server", e1);
        }
        // Storing null keeps the cache empty, so a later call sends the request again.
        cachedData = licenseData;
		return licenseData;
    }
}
