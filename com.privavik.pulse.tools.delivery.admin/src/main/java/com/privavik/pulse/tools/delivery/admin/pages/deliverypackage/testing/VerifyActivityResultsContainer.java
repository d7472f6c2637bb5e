/*
 * Builds the details view for a successful verification: a message naming the package plus one
 * details row per resolved version and architecture pair. getDetails reads the result's payload as
 * a PackageResolution and walks its versions and, within each, their architectures. Each row's
 * label names the version and architecture, and its value gives the count of resolved installable
 * units. For example, two versions with three architectures each yield six rows, in resolution
 * order.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import java.util.ArrayList;
import java.util.List;

public class VerifyActivityResultsContainer extends AbstractDetailsTableActivityResultsContainer {

    /**
     * Package-private, so only code in this package, such as the details builder in
     * PackageBuildResultsSection, can create it.
     */
    VerifyActivityResultsContainer(TestingActivityResult result) {
        super(result);
    }

    @Override
    protected String getMessage() {
        return "Successfully resolved requirements for the " + getPackageTitle() + " delivery package.  See below for details on the results of the validation.";
    }

    @Override
    protected List<DetailsInfo> getDetails() {
        // The payload must be a PackageResolution; any other type makes this cast throw
        // ClassCastException.
        PackageResolution res = (PackageResolution) getResult().getResult();
        List<DetailsInfo> details = new ArrayList<DetailsInfo>();

        for (PackageResolutionVersion version : res.getResolutions()) {
            for (PackageResolution.PackageResolutionVersionArchitecture arch : version.getArchitectures()) {
                SoftwarePackVersionBranding branding = version.getVersion().getBranding();
                details.add(new DetailsInfo(branding.getVersion() + " verified against [" + arch.getArchitecture().toPrettyString() + "]", arch.getResolvedIUs().size() + " installable units"));
            }
        }

        return details;
    }

}
