/*
 * Verifies an installer definition file by parsing it and running an early authorization check. It
 * then fills in a missing Pulse server URL and fallback URL in the runtime settings from
 * system-override properties or the current communication defaults. Finally it delegates to the
 * builder factory, which collects all problems in one BaseResult instead of throwing.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.builder.InstallerBuilderFactory;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;

public class VerifyInstaller {

    /**
     * validTargetTypes limits which targets are verified, and operations are passed through to
     * receive the builder's verify callbacks; callers should check the returned result for errors.
     */
    public static BaseResult verifyInstallerFile (
            File definitionFile, 
            File libraryDirectory,
            Set<String> validTargetTypes,
            Map<String, String> overrideProperties,
            Set<IVerifyInstallerOperation> operations,
            IProgressMonitor monitor) {
        
        // The 110 units are used as 1 at start, 10 after authorization and 99 for the builder's
        // verification.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Verifying", 110);
        subMonitor.worked(1);
        
        BaseResult result = new BaseResult();

        if (definitionFile == null || !definitionFile.exists()) {
            result.addError("The source file of the installer definition is required");
            return result;
        }

        ValidatedModelMarshaller validatedModelMarshaller = ValidatedModelMarshaller.getInstance();
        MInstallerDefinition baseDefinition = null;
        try {
            baseDefinition = validatedModelMarshaller.unmarshalDefinition(definitionFile);
        } catch (ModelParserException e) {
            result.addError("Error parsing source file", e);
            return result;
        } catch (IOException e) {
            result.addError("Error reading source file", e);
            return result;
        }
        
        InstallerAuthorizationChecks checks = new InstallerAuthorizationChecks();
        // The early-stage check runs before any defaults are injected, and any error it adds stops
        // the method before verification.
        checks.ensureBuildCanProceed(baseDefinition, result, InstallerAuthorizationChecks.Stage.EARLY, null);
        if (result.hasErrors()) {
            return result;
        }
        
        subMonitor.worked(10);
        
        // Runs only when runtime settings exist but name no server; the property lookup uses the
        // active server URI as its default.
        if (baseDefinition.getRuntimeSettings() != null && baseDefinition.getRuntimeSettings().getPulseServer() == null) {
            URI pulseServerURL = DelegatingPropertyService.getInstance().getURIProperty("com.privavik.pulse.common.server.url", 
                    new SystemOverrideScope(), 
                    CommunicationsServices.getActiveServerURI());
            baseDefinition.getRuntimeSettings().setPulseServer(new MURL(URIUtil.toUnencodedString(pulseServerURL)));
        }

        // The fallback is set only when the lookup yields a non-null URI, otherwise the definition
        // keeps no fallback server.
        if (baseDefinition.getRuntimeSettings() != null && baseDefinition.getRuntimeSettings().getPulseServerFallback() == null) {
            URI pulseServerFallbackURL = DelegatingPropertyService.getInstance().getURIProperty("com.privavik.pulse.common.server.fallback.url", 
                    new SystemOverrideScope(), 
                    CommunicationsServices.getFallbackServerURI());
            if (pulseServerFallbackURL!=null) {
                baseDefinition.getRuntimeSettings().setPulseServerFallback(new MURL(URIUtil.toUnencodedString(pulseServerFallbackURL)));
            }
        }
        
        // The shared result is passed in, so builder errors accumulate alongside earlier ones, and
        // the definition now carries the injected server URLs.
        InstallerBuilderFactory.getDefault().verifyInstaller(baseDefinition, 
                definitionFile.getParentFile(),
                validTargetTypes,
                libraryDirectory,
                overrideProperties,
                result,
                operations,
                subMonitor.newChild(99));

        return result;
    }
    
}
